package info.magnolia.module.cmis;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.pipe.TubelineAssembler;
import com.sun.xml.ws.api.pipe.TubelineAssemblerFactory;
import com.sun.xml.ws.assembler.MetroTubelineAssembler;

/**
 * Gives the JAX-WS runtime its own tube line, ahead of the one the CMIS library registers (whose tubes call a form
 * of the message API that this runtime no longer has).
 */
public class JaxWsTubelineAssemblerFactory extends TubelineAssemblerFactory {

    @Override
    public TubelineAssembler doCreate(BindingID bindingId) {
        return new MetroTubelineAssembler(bindingId, MetroTubelineAssembler.JAXWS_TUBES_CONFIG_NAMES);
    }
}
