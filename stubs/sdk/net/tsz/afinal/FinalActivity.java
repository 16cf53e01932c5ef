// Replacement for afinal's FinalActivity (outside library): setContentView injects the @ViewInject fields.
package net.tsz.afinal;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

public class FinalActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		for (Class<?> c = getClass(); c != FinalActivity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null)
					continue;
				View view = findViewById(inject.id());
				try {
					field.setAccessible(true);
					field.set(this, view);
					if (view != null && inject.click().length() > 0) {
						final Method handler = getClass().getMethod(inject.click(), View.class);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									handler.invoke(FinalActivity.this, v);
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
}
