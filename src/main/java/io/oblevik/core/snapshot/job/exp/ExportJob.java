/*
 * Base for export tasks run as Callables: call() installs the SecurityContext captured at
 * construction on the executing thread, runs the subclass's export(), and resets the context in a
 * finally block, so it is cleared whether export() returns or throws.
 */
package io.oblevik.core.snapshot.job.exp;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.SecurityHelper;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.springframework.security.core.context.SecurityContext;

public abstract class ExportJob implements Callable<Path> {

  protected final ElementConfiguration elementConfiguration;
  protected final Path tmpPath;
  protected final SecurityContext securityContext;
  protected final JobStopper jobStopper;

  public ExportJob(ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext securityContext, JobStopper jobStopper) {
    this.elementConfiguration = elementConfiguration;
    this.tmpPath = tmpPath;
    this.securityContext = securityContext;
    this.jobStopper = jobStopper;
  }

  /**
   * Constructor for jobs built without a stopper; it supplies JobStopper.working() in its place.
   */
  public ExportJob(ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext securityContext) {
    this(elementConfiguration, tmpPath, securityContext, JobStopper.working());
  }

  public abstract Path export();

  @Override
  public Path call() {
    try {
      SecurityHelper.setSecurityContext(securityContext);
      return export();
    } finally {
      SecurityHelper.resetSecurityContext();
    }
  }
}
