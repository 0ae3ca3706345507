// Stand-in client class of the companion service app (com.cylarex.jabraservice), which can't be had here.
package com.cylarex.jabraservice;

import java.io.Serializable;

/**
 * One voice language of a firmware: its culture code and display name.
 */
public class LanguageDefinition implements Serializable {

    public int code;
    public String name;
}
