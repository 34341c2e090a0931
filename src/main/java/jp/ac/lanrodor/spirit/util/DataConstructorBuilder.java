/*
 * Maps a download task name to the IDataConstructor that parses that task's JSON; matching is
 * exact and case-sensitive, and any other name returns null.
 */
package jp.ac.lanrodor.spirit.util;

public class DataConstructorBuilder {
    /**
     * A null taskName throws NullPointerException from the first equals call.
     */
    public static IDataConstructor getDataConstructor(String taskName) {
        IDataConstructor dataConstructor = null;
        if (taskName.equals("CommunityDownloadTask")) {
            dataConstructor = new CommunityDataConstructor();
        }
        if (taskName.equals("TableTimeDownloadTask")) {
            dataConstructor = new TableTimeDataConstructor();
        } else if (taskName.equals("StatementDownloadTask")) {
            dataConstructor = new StatementDataConstructor();
        }

        return dataConstructor;
    }
}
