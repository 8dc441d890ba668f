/* Loads the analytics script and sends a page view for the given account. */
(function ($) {
    $.gaTracker = function (account) {
        window._gaq = window._gaq || [];
        window._gaq.push(['_setAccount', account], ['_trackPageview']);
        $.getScript(('https:' === document.location.protocol ? 'https://ssl' : 'http://www') + '.google-analytics.com/ga.js');
    };
})(jQuery);
