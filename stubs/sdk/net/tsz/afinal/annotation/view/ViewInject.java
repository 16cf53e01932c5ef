// Replacement for afinal's view annotation (outside library): marks a field that FinalActivity fills by id.
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	int id();

	/** Name of a public method(View) of the activity that handles clicks on the view. */
	String click() default "";
}
