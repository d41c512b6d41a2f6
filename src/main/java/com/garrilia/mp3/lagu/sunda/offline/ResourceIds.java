package com.garrilia.mp3.lagu.sunda.offline;

/**
 * Resource ids the views read their attributes with.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class AttrStyleables {
        /** fit, heightRatio, targetView, widthRatio: indexes 0 to 3 (see attrs.xml). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AttrStyleables() {
        }
    }
}
