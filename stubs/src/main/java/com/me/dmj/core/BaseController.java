// Stand-in for the host's base class of REST controllers.
package com.me.dmj.core;

public abstract class BaseController {
}
