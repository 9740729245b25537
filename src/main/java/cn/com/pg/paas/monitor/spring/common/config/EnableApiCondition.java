/*
 * Spring condition that lets the API event hub beans be created only when
 * paas.monitor.eventhub.api.enabled is set to true.
 */
package cn.com.pg.paas.monitor.spring.common.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EnableApiCondition implements Condition {

  private static final String CONFIG_EVENTHUB_API_ENABLED = "paas.monitor.eventhub.api.enabled";
  private static final String ENABLED = "true";

  @Override
  public boolean matches(ConditionContext conditionContext,
      AnnotatedTypeMetadata annotatedTypeMetadata) {
    Environment environment = conditionContext.getEnvironment();
    // The comparison ignores case, and an unset property yields null, which never equals "true",
    // so the default is disabled.
    return ENABLED.equalsIgnoreCase(environment.getProperty(CONFIG_EVENTHUB_API_ENABLED));
  }
}
