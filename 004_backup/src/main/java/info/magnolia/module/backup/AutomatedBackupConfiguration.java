package info.magnolia.module.backup;

/**
 * A scheduled backup task (a node under the module's config "tasks"): its name, target folder and
 * when it runs.
 */
public class AutomatedBackupConfiguration {

    private String name;

    private String targetPath;

    private AutomatedExecution automatedExecution = new AutomatedExecution();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public AutomatedExecution getAutomatedExecution() {
        return automatedExecution;
    }

    public void setAutomatedExecution(AutomatedExecution automatedExecution) {
        this.automatedExecution = automatedExecution;
    }

    @Override
    public String toString() {
        return name + " (" + automatedExecution.getCron() + (automatedExecution.isEnabled() ? "" : ", disabled") + ") to " + targetPath;
    }

    /**
     * The "automatedExecution" node: a cron expression and whether it is scheduled.
     */
    public static class AutomatedExecution {

        private String cron;

        private boolean enabled;

        public String getCron() {
            return cron;
        }

        public void setCron(String cron) {
            this.cron = cron;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
