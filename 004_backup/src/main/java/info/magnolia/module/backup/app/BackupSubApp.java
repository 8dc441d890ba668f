/*
 * Builds its view through the presenter's start, so the forms and buttons are ready when the
 * sub-app is constructed.
 */
package info.magnolia.module.backup.app;

import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.framework.app.BaseSubApp;

import javax.inject.Inject;

/**
 * Backup sub app.
 */
public class BackupSubApp extends BaseSubApp {

    @Inject
    public BackupSubApp(SubAppContext subAppContext, BackupPresenter presenter) {

        super(subAppContext, presenter.start());

    }
}
