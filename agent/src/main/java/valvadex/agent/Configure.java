package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import valvadex.util.FileUtil;

public class Configure {

	private static Configure instance = null;

	public synchronized static Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			load(instance, Configure.class);
		}
		return instance;
	}

	public boolean quantile_sampling_enabled = false;
	public int quantile_sampling_start = 100;
	public int quantile_sampling_factor = 10;
	public int quantile_sampling_pause = 10000;

	public String server_host = "localhost";
	public int server_port = 6100;

	public int trace_active_transaction_yellow_time = 3000;
	public int trace_active_transaction_red_time = 8000;

	/**
	 * The weaving jar, relative to the config file's folder; none when unset.
	 */
	public String weaving;
	public int apdex_time = 1200;

	static File file = new File(System.getProperty("valvadex.config", "valvadex.conf")).getAbsoluteFile();
	private static Properties props;

	/**
	 * Sets each public field of c (static ones when target is null) from the config key of the
	 * same name. A missing file or key leaves the default.
	 */
	public static synchronized void load(Object target, Class<?> c) {
		if (props == null) {
			props = new Properties();
			FileInputStream in = null;
			try {
				if (file.exists()) {
					in = new FileInputStream(file);
					props.load(in);
				}
			} catch (Exception e) {
				Logger.println("Configure", e);
			} finally {
				FileUtil.close(in);
			}
		}
		for (Field f : c.getFields()) {
			String v = props.getProperty(f.getName());
			if (v == null) {
				continue;
			}
			v = v.trim();
			try {
				if (f.getType() == boolean.class) {
					f.set(target, Boolean.valueOf(v));
				} else if (f.getType() == int.class) {
					f.set(target, Integer.valueOf(v));
				} else {
					f.set(target, v);
				}
			} catch (Exception e) {
				Logger.println("Configure " + f.getName(), e);
			}
		}
	}
}
