/*
 * Records each session start and each core-service bean instead of acting on them, so tests can
 * check which session was picked. Setting runSession also lets startControl reach the real
 * application.
 */
package com.lanravex.android.arc;

import com.lanravex.android.arc.core.global.ControlBean;

import java.util.ArrayList;
import java.util.List;

/** The application with the session start recorded instead of run, unless runSession. */
public class StartControlRecordingApp extends RemoteControlApplication {

	public final List<String> startedControls = new ArrayList<>();
	public final List<ControlBean> startedBeans = new ArrayList<>();
	public boolean runSession;

	@Override
	public void startControl(String controlWaitSystemId) {
		startedControls.add(controlWaitSystemId);
		if (runSession) super.startControl(controlWaitSystemId);
	}

	@Override
	public void startCoreService(ControlBean bean) {
		startedBeans.add(bean);
	}
}
