package nz.co.solrovik.skyconrad;

/**
 * Holds the custom permission name required to start the virtuoso service.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The permission that grants access to start skyconrad's virtuoso service.
         */
        public static final String START_VIRTUOSO_SERVICE="nz.co.solrovik.skyconrad.virtuoso.content.provider.START_VIRTUOSO_SERVICE";
    }
}
