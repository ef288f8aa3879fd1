package com.miledex.castleinthefog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastleInTheFogTest {

	@Test
	public void startsTheGame() {
		CastleInTheFog game = Robolectric.buildActivity(CastleInTheFog.class).setup().get();

		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals("com.miledex.castleinthefog", CastleInTheFog.getPackage());
		assertEquals("qihu", CastleInTheFog.getQudao());
		assertFalse(game.isFinishing());
		SysApplication.getInstance().exit();
		assertTrue(game.isFinishing());
	}
}
