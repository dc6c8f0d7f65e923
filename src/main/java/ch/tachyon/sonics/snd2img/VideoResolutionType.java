package ch.tachyon.sonics.snd2img;

/**
 * Enum for standard Video resolutions
 */
public enum VideoResolutionType {

    P_360(640, 360, 5000), 
    P_480(854, 480, 7500),
    P_720(1280, 720, 10000), 
    P_1080(1920, 1080, 16000), 

    P_2160(3840, 2160, 40000);

    private final int width;
    private final int height;
    /**
     * Per its getter, the maximal bitrate in kB/s.
     */
    private final int kBps;

    private VideoResolutionType(int width, int height, int kBps) { 
        this.width = width;
        this.height = height;
        this.kBps = kBps;
    }

    /**
     * @return video width in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return video height in pixels
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return maximal bitrate in kB/s
     */
    public int getkBps() {
        return kBps;
    }

    @Override
    public String toString() { 
        StringBuilder result = new StringBuilder();
        // For example "720p (1280x720)".
        result.append(String.valueOf(height) + "p");
        result.append(" (");
        result.append(String.valueOf(width));
        result.append("x");
        result.append(String.valueOf(height));
        result.append(")");
        return result.toString();
    }

    /**
     * @return a string like 1920x1080 for 1080p resolution.
     * May be used as a command line argument for ffmpeg.
     */
    public String toCommandLineString() { 
        return String.valueOf(width) + "x" + String.valueOf(height);
    }

    /**
     * Converts a string into a VideoResolutionType.
     * The string can be either of 720, 720p, 1280 or "1280x720".
     * 
     * @param text the resolution string
     * @return the matching resolution, or null if none matches
     */
    public static VideoResolutionType fromString(String text) {
        // Matching is exact and case-sensitive, with no trimming: "720P" or " 720" returns null. A
        // null text throws a NullPointerException.
        for(VideoResolutionType type : values()) { 
            String full = type.toCommandLineString();
            String width = String.valueOf(type.width);
            String height = String.valueOf(type.height);
            if(text.equals(full) 
                || text.equals(width) 
                || text.equals(height) 
                || text.equals(String.valueOf(height) + "p")) { 
                return type;
            }
        }
        return null;
    }
}
