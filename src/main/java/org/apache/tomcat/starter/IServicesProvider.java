package org.apache.tomcat.starter;

/**
 * Registers the servlet and filter classes of a bundle as services, so that the web container started by {@link TomcatStartStop} can create
 * them by the class names its deployment descriptors give.
 */
public interface IServicesProvider
{
	void registerServices();
}
