package app.res;

import com.obberix.application.Base;

/**
 * Application layer between the core (Base) and the dating application (ApplicationDating).
 * The router, configuration and hooks all live in Base; this layer adds nothing of its own.
 */
public abstract class BaseApplication extends Base {
}
