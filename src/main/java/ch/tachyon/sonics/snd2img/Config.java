/*
 * Holds the application name, version and identifier as constants.
 */
package ch.tachyon.sonics.snd2img;

public class Config {

	public static final String APP_NAME = "snd2img";

	public static final String APP_VERSION = "0.9.3";

	public static final String UUID = "4e09407a-f1fe-4fe9-9489-aa36a5bc6989";

}
