package am.mediastre.mediastreamplatformsdkandroid;

/*
 * The player config of a stream with dynamic ad insertion: the DAI event and stream whose metadata
 * MediastreamDAIController polls, and the manifest that it rewrites.
 */
public class MediastreamDAIConfig extends MediastreamPlayerConfig {
    public String assetKey, stream_id, stream_manifest;
    /**
     * Seconds between metadata polls; 1 makes the first poll after one second.
     */
    public int polling_frequency = 10;
}
