/* Starts the tracker once the page is loaded. */
jQuery(function () {
    var account = jQuery('meta[name=ga-account]').attr('content');
    if (account) {
        jQuery.gaTracker(account);
    }
});
