/*
 * Declares the request side a traced transaction needs: its URI.
 */
package valvadex.agent.api.trace;

public interface Request {

	String getRequestURI();
}
