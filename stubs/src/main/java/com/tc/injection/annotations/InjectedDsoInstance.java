// Stand-in for the Terracotta injection annotation (com.tc.injection.annotations.InjectedDsoInstance); no registry serves it, nothing injects without a cluster.
package com.tc.injection.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectedDsoInstance
{
}
