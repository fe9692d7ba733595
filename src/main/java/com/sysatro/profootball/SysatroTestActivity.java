/*
 * Test activity that assigns a SysatroResources instance to m_RI before the base onCreate runs, so
 * the field is already set during that call.
 */
package com.sysatro.profootball;

import android.os.Bundle;

public class SysatroTestActivity extends SysatroActivity {

	@Override
	public void onCreate(Bundle icicle) {
		
		m_RI = new SysatroResources();
		
		super.onCreate(icicle);
		
	}
	
}
