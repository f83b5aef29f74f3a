/*
 * Shows a paged tutorial in a dialog, with one child of the frame holder visible at a time. The
 * previous and next buttons step through the pages, and the new-game button closes the dialog and
 * starts a game. updateVisibleFrame sets visibility, button enablement and curFrame together, so
 * both arrow handlers only pass curFrame plus or minus one.
 */
package com.solvino.jelix.ui;

import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solvino.jelix.lite.R;

public class TutorialDialog extends PausingDialog {
  private int curFrame = 0;
  private final FrameLayout frameHolder;
  private final Button prevButton;
  private final Button nextButton;

  public TutorialDialog(final JelixMain jelixMain) {
    super(jelixMain);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.tutorial);
    main.getPrefs().preparePreferencesView(findViewById(R.preferences.parent_layout));
    frameHolder = (FrameLayout) findViewById(R.tutorial.frame_holder);
    prevButton = (Button) findViewById(R.tutorial.prev_button);
    nextButton = (Button) findViewById(R.tutorial.next_button);

    // Must run after both buttons are looked up, since it enables or disables them.
    updateVisibleFrame(0);

    prevButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          updateVisibleFrame(curFrame - 1);
        }
      });

    nextButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          updateVisibleFrame(curFrame + 1);
        }
      });

    final Button newGameButton = (Button) findViewById(R.tutorial.new_button);
    newGameButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          dismiss();
          main.createNewGame();
        }
      });
  }

  /**
   * vis is not range-checked. Disabling the buttons at either end keeps clicks within 0..count-1.
   * With three frames, vis 2 disables next and vis 0 disables previous.
   */
  public void updateVisibleFrame(int vis) {
    final int count = frameHolder.getChildCount();
    for (int i = 0; i < count; i++) {
      // INVISIBLE rather than GONE keeps each page's layout space, so the holder's size stays the
      // same between pages.
      frameHolder.getChildAt(i).setVisibility(i == vis ? View.VISIBLE : View.INVISIBLE);
    }
    prevButton.setEnabled(vis > 0);
    nextButton.setEnabled(vis < (count - 1));
    curFrame = vis;
  }
}
