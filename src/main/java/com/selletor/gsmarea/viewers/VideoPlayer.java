/*
 * Plays the video at a given index of a path list passed in the intent and lets the user step
 * through that list. position is the one cursor every action shares: play, save, repost, share and
 * delete all reach the file through getCurrentFile. Deleting removes the path from the in-memory
 * list, moves the cursor to a valid index and sets RESULT_OK for the caller. Two default
 * preferences decide whether the delete button shows and whether the floating menu closes after
 * each action.
 */
package com.selletor.gsmarea.viewers;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.selletor.utils.StatusUtils;

import java.io.File;
import java.util.ArrayList;

import maheshmanseta.app.statussaver.R;

/**
 * Plays one video of a list of paths, with previous and next buttons and the save, repost, delete
 * and share actions of ImageViewer. Reports RESULT_OK once a video was deleted.
 */
public class VideoPlayer extends AppCompatActivity {
    private int position;
    private ArrayList<String> videoPaths;
    private VideoView videoView;
    private FloatingActionMenu fabMenu;
    private boolean closeMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        new StatusUtils(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a position extra playback starts at index 0; the caller must pass an index
        // inside the list, since getCurrentFile reads it directly.
        position = getIntent().getIntExtra("position", 0);
        videoPaths = getIntent().getStringArrayListExtra("list");

        videoView = findViewById(R.id.video);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        fabMenu = findViewById(R.id.menu);
        FloatingActionButton delete = findViewById(R.id.dlt);
        // The same two settings as ImageViewer: the delete button shown, the menu closed after
        // each action.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        delete.setVisibility(sharedPrefs.getBoolean("deleteFab", true) ? View.VISIBLE : View.GONE);
        closeMenu = sharedPrefs.getBoolean("show_hide_fab_menu", true);

        // Previous and next stop at the ends of the list.
        findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At index 0 the tap is ignored, so position never goes below zero.
                if (position > 0) {
                    position--;
                    play();
                }
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a list of three, index 2 is the last and the tap is ignored; a one-video list
                // leaves both buttons inert.
                if (position < videoPaths.size() - 1) {
                    position++;
                    play();
                }
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusUtils.saveStatus(getCurrentFile());
                Toast.makeText(VideoPlayer.this, "Video Saved to Gallery :)", Toast.LENGTH_SHORT).show();
                // The menu closes only while the show_hide_fab_menu preference is on; repost,
                // share and delete use the same check.
                if (closeMenu) fabMenu.close(true);
            }
        });
        findViewById(R.id.rep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = createSendIntent();
                    // Limited to WhatsApp, so a missing app throws ActivityNotFoundException.
                    i.setPackage("com.whatsapp");
                    startActivity(i);
                    // Reached only when startActivity did not throw, so a missing WhatsApp leaves
                    // the menu open.
                    if (closeMenu) fabMenu.close(true);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(VideoPlayer.this, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike repost, the chooser offers any app that accepts a video SEND.
                startActivity(Intent.createChooser(createSendIntent(), "Share Video Via"));
                if (closeMenu) fabMenu.close(true);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VideoPlayer.this);
                alertDialogBuilder.setMessage("Sure to Delete this Video?");
                alertDialogBuilder.setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling still closes the menu when that setting is on; confirming
                        // leaves closing to deleteCurrent, which skips it when deletion fails.
                        if (closeMenu) fabMenu.close(true);
                    }
                });
                alertDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrent();
                    }
                });
                alertDialogBuilder.create().show();
            }
        });

        play();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public File getCurrentFile() {
        // A new File is built from the path at position on each call, so it follows position after
        // previous, next and delete.
        return new File(videoPaths.get(position));
    }

    private void play() {
        // Calling start before the file is prepared is remembered, and playback begins once the
        // new file is ready.
        videoView.setVideoPath(getCurrentFile().getAbsolutePath());
        videoView.start();
    }

    /**
     * A SEND intent of the current video as a content URI from the FileProvider.
     */
    private Intent createSendIntent() {
        // The authority must match a FileProvider declared for this package; getUriForFile throws
        // IllegalArgumentException when the file lies outside that provider's configured paths.
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", getCurrentFile());
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("video/*");
        i.putExtra(Intent.EXTRA_STREAM, contentUri);
        // Lets the receiving app read the content URI without storage permission of its own.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    /**
     * Deletes the current video and plays the one that takes its place, or the new last one;
     * closes when none is left. A video that could not be deleted stays, and is not reported as
     * deleted.
     */
    private void deleteCurrent() {
        if (!getCurrentFile().delete()) {
            Toast.makeText(this, "Video Not Deleted", Toast.LENGTH_SHORT).show();
            return;
        }
        // Playback stops before the path leaves the list, releasing the player of the file just
        // deleted.
        videoView.stopPlayback();
        videoPaths.remove(position);
        // Once set, RESULT_OK stays for the rest of this screen even if later deletions fail,
        // telling the caller at least one video was removed.
        setResult(RESULT_OK, new Intent());
        Toast.makeText(this, "Video Deleted", Toast.LENGTH_SHORT).show();
        if (closeMenu) fabMenu.close(true);
        if (videoPaths.isEmpty()) {
            finish();
            return;
        }
        // Deleting index 2 of three leaves two paths and moves to index 1, while deleting index 0
        // keeps index 0, now the former second video.
        if (position >= videoPaths.size()) position = videoPaths.size() - 1;
        play();
    }
}
