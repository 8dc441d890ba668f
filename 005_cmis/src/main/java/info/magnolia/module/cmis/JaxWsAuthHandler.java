package info.magnolia.module.cmis;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.apache.chemistry.opencmis.server.impl.webservices.AuthHandler;

import com.sun.xml.ws.api.handler.MessageHandlerContext;
import com.sun.xml.ws.api.message.Header;

/**
 * The CMIS web services' user name token handler, reading the security header through the message API of the
 * JAX-WS runtime in use (the library's own handler calls a form of that API that this runtime no longer has).
 */
public class JaxWsAuthHandler extends AuthHandler {
    private static final String CALL_CONTEXT = "org.apache.chemistry.opencmis.callcontext";

    @Override
    public boolean handleMessage(MessageHandlerContext context) {
        if (!(Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
            Map<String, String> callContext = new HashMap<String, String>();
            Header header = context.getMessage().getHeaders().get(WSSE_SECURITY, true);
            try {
                if (header != null) {
                    callContext = extractUsernamePassword(header.readAsJAXB(WSSE_CONTEXT.createUnmarshaller()));
                }
            } catch (JAXBException e) {
                throw new WebServiceException(e);
            }
            context.put(CALL_CONTEXT, callContext);
            context.setScope(CALL_CONTEXT, MessageContext.Scope.APPLICATION);
        }
        return true;
    }
}
