/*
 * Module version handler that adds nothing to the default install and update behaviour.
 */
package info.magnolia.module.advancedcache.setup;

import info.magnolia.module.DefaultModuleVersionHandler;

public class AdvancedCacheAppVersionHandler extends DefaultModuleVersionHandler {

}
