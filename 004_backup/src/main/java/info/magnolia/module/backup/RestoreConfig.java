package info.magnolia.module.backup;

import info.magnolia.tools.BasicExecutableConfig;

/**
 * Command-line settings of a backup: the backup folder and the saveAfter batch size.
 */
public class RestoreConfig extends BasicExecutableConfig {

    private String backup;

    private int saveAfter = 100;

    public String getBackup() {
        return backup;
    }

    public void setBackup(String backup) {
        this.backup = backup;
    }

    public int getSaveAfter() {
        return saveAfter;
    }

    public void setSaveAfter(int saveAfter) {
        this.saveAfter = saveAfter;
    }
}
