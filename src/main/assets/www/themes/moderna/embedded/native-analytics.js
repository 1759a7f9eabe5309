/*
 * NorrotoAnalytics: a plain stand-in for the analytics service of MAKER pages. It sends nothing
 * anywhere; it only logs, on the page's console, what the viewer gives it.
 */
(function () {
  'use strict';

  window.NorrotoAnalytics = {
    /** A page of a book was shown. */
    pageView: function (publicationId, publicationTitle, sectionId, sectionPath, pageLabel) {
      console.log('NorrotoAnalytics.pageView', JSON.stringify({
        publicationId: publicationId,
        publicationTitle: publicationTitle,
        sectionId: sectionId,
        sectionPath: sectionPath,
        pageLabel: pageLabel
      }));
    },

    /** A section (part) of a book was entered. */
    sectionView: function (publicationId, publicationTitle, sectionId, sectionPath) {
      console.log('NorrotoAnalytics.sectionView', JSON.stringify({
        publicationId: publicationId,
        publicationTitle: publicationTitle,
        sectionId: sectionId,
        sectionPath: sectionPath
      }));
    }
  };
})();
