/*
 * Replaces the lock mechanism factory inside a Jackrabbit RepositoryConfig with one whose locks do
 * nothing, so opening that repository for a copy neither takes nor checks a lock on its home. The
 * private field named rlf is written reflectively with forced access, and any failure, such as the
 * field not existing, is wrapped in a RuntimeException. BackupExecutor and RestoreExecutor call it
 * on each configuration before RepositoryCopier opens it.
 */
package info.magnolia.module.backup.executor;

import javax.jcr.RepositoryException;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.util.RepositoryLockMechanism;
import org.apache.jackrabbit.core.util.RepositoryLockMechanismFactory;

class RepositoryLockingDisablerUtil {
    /**
     * Disables RepositoryLockMechanism performed on repository by replacing RepositoryLockMechanismFactory
     * using reflection.
     */
    static void disableRepositoryLocking(RepositoryConfig sourceRepositoryConfiguration) {
        try {
            RepositoryLockMechanismFactory nullRepositoryLockMechanismFactory = new NullRepositoryLockMechanismFactory();
            FieldUtils.writeField(sourceRepositoryConfiguration, "rlf", nullRepositoryLockMechanismFactory, true);
        } catch (Exception e) {
            throw new RuntimeException("Setting field value of {RepositoryLockMechanismFactory} in {RepositoryConfig} using reflection failed. ", e);
        }

    }

    private static class NullRepositoryLockMechanismFactory implements RepositoryLockMechanismFactory {

        @Override
        public RepositoryLockMechanism getRepositoryLockMechanism() throws RepositoryException {
            return new NullRepositoryLockMechanism();
        }

        /**
         * init, acquire and release are all empty, so every lock operation returns immediately.
         */
        private class NullRepositoryLockMechanism implements RepositoryLockMechanism {
            @Override
            public void init(String homeDir) throws RepositoryException {
            }

            @Override
            public void acquire() throws RepositoryException {
            }

            @Override
            public void release() throws RepositoryException {
            }
        }
    }

}
