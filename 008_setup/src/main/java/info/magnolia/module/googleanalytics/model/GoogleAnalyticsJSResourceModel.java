package info.magnolia.module.googleanalytics.model;

/**
 * Model class named by the processed init-gatracker script resource; the resource renderer creates
 * it when the script is rendered.
 */
public class GoogleAnalyticsJSResourceModel {
}
