// Stand-in for the host's queue task model kinds.
package com.me.dmj.core.queue.model;

public enum DmjQTaskModelTypes {
    IDP
}
