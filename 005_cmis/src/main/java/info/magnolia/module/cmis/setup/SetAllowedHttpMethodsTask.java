/*
 * Merges a comma-separated list of HTTP methods into the methods property of the allow-all IP
 * config rule in the config workspace. It reads the current value, creating the property if
 * absent, appends each requested method not yet listed, and writes back only when something was
 * added.
 */
package info.magnolia.module.cmis.setup;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.NodeData;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractRepositoryTask;
import info.magnolia.module.delta.TaskExecutionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;

/**
 * Sets allowedHttpMethods
 */
public class SetAllowedHttpMethodsTask extends AbstractRepositoryTask{
    public static final String SERVER_IPCONFIG_RULE_NODE_PATH = "/server/IPConfig/allow-all";
    public static final String METHODS_PROPERTY_NAME = "methods";
    private String methodsToEnable;

    /**
     * @param name task name
     * @param methodsToEnable a comma separated list of methods to enable
     */
    public SetAllowedHttpMethodsTask(String name, String methodsToEnable){
        super(name, "Adds methods " + methodsToEnable
                + " to "+ SERVER_IPCONFIG_RULE_NODE_PATH+"/"+METHODS_PROPERTY_NAME+".");
        this.methodsToEnable = methodsToEnable;
    }

    @Override
    public void doExecute(InstallContext installContext) throws TaskExecutionException, RepositoryException {
        HierarchyManager hm = installContext.getConfigHierarchyManager();
        Content node = hm.getContent(SERVER_IPCONFIG_RULE_NODE_PATH);

        NodeData property = NodeDataUtil.getOrCreate(node, METHODS_PROPERTY_NAME);
        String methods = property.getString();
        // StringUtils.split drops empty tokens, so "GET,,POST" yields [GET, POST]; tokens are not
        // trimmed, so matching below is exact.
        List<String> methodsList = new ArrayList<String>(Arrays.asList(StringUtils.split(methods, ",")));

        boolean modified = false;
        // Example: existing "GET,POST" with "GET,POST,HEAD,PUT,DELETE" ends as
        // "GET,POST,HEAD,PUT,DELETE"; a method repeated in the input is added once.
        for(String methodToEnable: methodsToEnable.split(",")){
            if(!methodsList.contains(methodToEnable)){
                methodsList.add(methodToEnable);
                modified = true;
            }
        }
        // Skipping the write leaves an unchanged property untouched.
        if(modified){
            property.setValue(StringUtils.join(methodsList, ","));
        }
    }
}
