/*
 * Stand-in for the ESB JMX client API, which cannot be had here: the service assemblies deployed
 * on a StandInContainer, with their JBI states.
 */
package org.ow2.petals.tools.jmx.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;

public class PetalsDeploymentServiceClient {

	private final Map<String, String> componentOf = new ConcurrentHashMap<String, String>();

	private final Map<String, String> stateOf = new ConcurrentHashMap<String, String>();

	void deployAndStart(String serviceAssembly, String componentName) {
		componentOf.put(serviceAssembly, componentName);
		stateOf.put(serviceAssembly, "Started");
	}

	public String[] getDeployedServiceAssembliesForComponent(String componentName)
			throws DeploymentServiceErrorException {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> deployed : componentOf.entrySet()) {
			if (deployed.getValue().equals(componentName)) {
				result.add(deployed.getKey());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public String getState(String serviceAssembly) throws PerformActionErrorException {
		return stateOf.get(serviceAssembly);
	}

	public void stop(String serviceAssembly) throws PerformActionErrorException {
		checkState(serviceAssembly, "Started");
		stateOf.put(serviceAssembly, "Stopped");
	}

	public void shutdown(String serviceAssembly) throws PerformActionErrorException {
		checkState(serviceAssembly, "Stopped");
		stateOf.put(serviceAssembly, "Shutdown");
	}

	public void undeploy(String serviceAssembly) throws PerformActionErrorException {
		checkState(serviceAssembly, "Shutdown");
		stateOf.remove(serviceAssembly);
		componentOf.remove(serviceAssembly);
	}

	private void checkState(String serviceAssembly, String state) throws PerformActionErrorException {
		if (!state.equals(stateOf.get(serviceAssembly))) {
			throw new PerformActionErrorException("Service assembly " + serviceAssembly + " is not " + state);
		}
	}
}
