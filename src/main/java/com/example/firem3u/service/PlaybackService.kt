/*
 * Hosts a Media3 session around the shared player from PlayerSession so that outside controllers
 * can drive playback. onCreate builds the session with a callback, and the callback accepts each
 * controller with the default commands plus one custom play-stream command. When that command
 * arrives, its argument bundle is decoded through PlaybackCommands and passed to
 * PlayerSession.play. Removing the task stops playback and the service, and onDestroy releases the
 * session before the player.
 */
package com.example.firem3u.service

import android.content.Intent
import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.example.firem3u.playback.PlaybackCommands
import com.example.firem3u.playback.PlayerSession
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class PlaybackService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy, and onGetSession returns it unchanged during those
     * times.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSession.Builder(this, PlayerSession.get(this))
            .setCallback(PlaybackCallback())
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stops the shared player first, so playback does not go on after the app's task is
        // removed, then asks the service to stop.
        PlayerSession.stop()
        stopSelf()
    }

    override fun onDestroy() {
        // The session is released and cleared before PlayerSession.release, so the session is
        // never left wrapping a released player.
        mediaSession?.release()
        mediaSession = null
        PlayerSession.release()
        super.onDestroy()
    }

    private inner class PlaybackCallback : MediaSession.Callback {
        override fun onPlayerInteractionFinished(
            session: MediaSession,
            controllerInfo: MediaSession.ControllerInfo,
            playerCommands: Player.Commands,
        ) {
            // Hands PlayerSession the set of player commands a controller just finished using.
            PlayerSession.onControllerCommandsFinished(playerCommands)
        }

        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Starting from the defaults keeps the standard session commands. Adding the
            // play-stream command is what lets controllers send it to onCustomCommand.
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                .buildUpon()
                .add(PlaybackCommands.playStreamCommand())
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            if (!PlaybackCommands.isPlayStream(customCommand)) {
                // Any other custom command is refused with ERROR_NOT_SUPPORTED.
                return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
            }
            val url = PlaybackCommands.streamUrl(args)
            // A missing, empty or whitespace-only URL is refused with ERROR_BAD_VALUE before the
            // player is touched.
            if (url.isNullOrBlank()) {
                return Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
            }
            PlayerSession.play(
                context = this@PlaybackService,
                url = url,
                headers = PlaybackCommands.streamHeaders(args),
                title = PlaybackCommands.streamTitle(args),
                isLive = PlaybackCommands.streamIsLive(args),
                startPositionMs = PlaybackCommands.streamStartPositionMs(args),
            )
            // Success is reported as soon as play returns, without waiting for the stream to load.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }
}
