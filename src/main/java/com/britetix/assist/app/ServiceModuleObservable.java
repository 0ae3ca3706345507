package com.britetix.assist.app;

import com.lanvobex.jabraassist.service.modules.ServiceModule;

/**
 *
 * Base class for observable service modules
 *
 */
public abstract class ServiceModuleObservable extends ObservableBase implements ServiceModule
{

}
