/*
 * Checked exception whose message is the name of a template variable that a data row lacks.
 */
package com.quaralia.mailer;

import java.io.Serializable;

public class FieldNotFoundException extends Exception implements Serializable {

    private static final long serialVersionUID = -4568953419171579534L;

    FieldNotFoundException (String key) {
        super(key);
    }
}
