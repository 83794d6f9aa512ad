package mco.prj.app.bwkjd;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/** launcher activity hosting the joseki fragment */
public class ActJoseki extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_joseki);
		// A recreated activity gets the fragment back from its saved state.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.fragContainer, new FragJoseki()).commit();
	}
}
