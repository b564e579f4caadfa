/*
 * Declares the response side a traced transaction needs: its status.
 */
package valvadex.agent.api.trace;

public interface Response {

	int getStatus();
}
