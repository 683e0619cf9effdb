package tasty.javafx.launcher;

import tasty.common.util.StringUtil;

public interface ReleaseChannelLauncherConfig extends LauncherConfig {

    /**
     * The release channel is appended to this url
     * @return base url, without any release channel appended
     */
    String getBaseUpdateUrlString();

    @Override
    default String getUpdateUrlString() {
        return appendReleaseChannel(getBaseUpdateUrlString());
    }

    static String getReleaseChannel() {
        return System.getProperty("RELEASE_CHANNEL");
    }

    static String appendReleaseChannel(String base) {
        var releaseChannel = getReleaseChannel();
        if (StringUtil.isEmpty(releaseChannel)) {
            return base;
        } else {
            return base + "-" + releaseChannel;
        }
    }
}
