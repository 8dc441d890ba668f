/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

/**
 * Imports the module's sample files, part of the basic install when samples are on.
 */
public class SamplesBootstrapTask extends IsInstallSamplesTask {

    public SamplesBootstrapTask() {
        super("Samples", "Imports the module's samples.", new ModuleBootstrapTask("mgnl-bootstrap-samples"));
    }
}
