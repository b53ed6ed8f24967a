package com.calrovio.narutokonohafreeringtone;

/** A stream server's status: its 7.html page, whose body is seven comma-separated fields. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** Marks that there is no stream status to show; compared by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song the stream is playing, "" when unknown. */
    public String getTitle() {
        return title;
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title" from the page's body; the title
     * may hold commas. Returns null when the page is not such a status page.
     */
    static StreamMetadata parse(String html) {
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.title = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
