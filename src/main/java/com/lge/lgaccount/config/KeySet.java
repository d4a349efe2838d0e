/*
 * Supplies four fixed strings picked by the access point preference. A value of 1 gives QtKeys,
 * and 0 or any other value gives ProductionKeys. Each call returns a new object, so changing its
 * public fields does not affect other callers.
 */
package com.lge.lgaccount.config;

import android.content.Context;

import com.lge.lib.logging.Logger;

public abstract class KeySet {
    public String firstKey = null;
    public String secondKey = null;
    public String thirdKey = null;
    public String fourthKey = null;

    
    public static KeySet create(Context context) {
        // The value is read once, and that same value is both logged and switched on.
        int ap = DebugConfig.AccessPointPref.getAccessPoint(context);
        Logger.debug("Access point: " + ap);

        switch (ap) {
            case 0:
                return new ProductionKeys();
            case 1:
                return new QtKeys();            
            default:
                return new ProductionKeys();
        }
    }

    /**
     * Each subclass must set all four fields in its private constructor, because a field it leaves
     * unset stays null.
     */
    public static class ProductionKeys extends KeySet {
        private ProductionKeys() {
            this.firstKey =
                "AAAAELG8D/gIc9uGlbHA/3u3JPZTxYXjRk0dxf9p/FeG/VSF";
            this.secondKey =
                "AAAAENnJT2zfHuBcFKNS+eYDaxckveOc7YjGYxD05n2SG6UDlPx0s/+/p7z//ndbZso9X04rnah8asa8wEMlXaIuFUo=";
            this.thirdKey =
                "AAAAEIV8UT5Sc8y5o1rS94YVYSPdz5jgTOGcAUCQdkRe3OTKJVwFfdiAjHSNxUBALC68RqDrf+pvLcZ0L88zXGmiQHc=";
            this.fourthKey =
                "AAAAEMhFtoIIL66wMS6G4H+P+GcgkftMjhKWgrGVjOBEm14wJyUtERh52DjCvCaz0RyGPA==";
        }
    }

    public static class QtKeys extends KeySet {
        private QtKeys() {
            this.firstKey =
                "AAAAELcAwNa2yDq7Fykdikmp8MUy3i7q97phxUPpWe79rSgu";
            this.secondKey =
                "AAAAEJjJXMLF8I7VgVNjAAKXOvwLwOpDZeOzkYODBS4nl89SWmx6Sdj3ZrTInn633olO3Du3eWrLcRYHyZCkVHdqMmY=";
            this.thirdKey =
                "AAAAEP+1zUlkL3u+Bi/C/7SqJe+D8FrkrUVjgHNtZwLyAptm4TdGVkua3FkAtwVmtFZ9PO7H3db1v5B32IG4ui/KEaA=";
            this.fourthKey =
                "AAAAEB3Sp1+Mf1PjU8gKBGNn3c5g8DfYJPuudseyBpiEP+VL2I/dE1nLcWWVpvAhFjseNw==";
        }
    }
}
