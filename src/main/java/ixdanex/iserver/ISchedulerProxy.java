package ixdanex.iserver;

import zendania.iserver.IRomexisProxy;

/**
 * Remote proxy to the scheduler (appointments, resources, recalls).
 */
public interface ISchedulerProxy extends IRomexisProxy {
	
}
