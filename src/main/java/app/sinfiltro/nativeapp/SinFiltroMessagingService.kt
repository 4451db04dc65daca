/*
 * Turns incoming FCM data messages into Android notifications. onMessageReceived reads the "type"
 * key, chooses an id, sender and text with fallbacks, and hands them to one of four companion show
 * functions. Each show function first registers its channel with a raw sound resource, then calls
 * publishNotification, which builds a notification that opens MainActivity and posts it under the
 * given id. onNewToken keeps only the latest token in private preferences under PREFS and
 * KEY_TOKEN, so other code can read it from there.
 */
package app.sinfiltro.nativeapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Recibe los mensajes push de FCM y publica la notificación que corresponde a cada tipo. */
class SinFiltroMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Each renewal overwrites the previous value, and apply writes to disk asynchronously, so
        // a read straight after this call still sees the new token in memory.
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token).apply()
        Log.i("SinFiltroFCM", "Firebase renovó el token del dispositivo; se guardó para el próximo registro autenticado")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing key becomes the empty string, which no branch matches, so such a push falls
        // through to the else branch and is only logged.
        val type = data["type"].orEmpty()
        Log.i("SinFiltroFCM", "Mensaje push recibido. Tipo=${type.ifBlank { "sin tipo" }}")
        // Ids come from the payload when they parse as Int, so "abc" or an out-of-range number
        // gives null and moves to the next fallback. The timestamp fallback is reduced modulo
        // Int.MAX_VALUE, so toInt never overflows: 1700000000000 becomes 342093046. A push that
        // reuses an id replaces the earlier notification with that id.
        when (type) {
            "call", "incoming_call", "llamada_entrante" -> showIncomingCallNotification(
                this,
                data["call_id"]?.toIntOrNull()
                    ?: data["notification_id"]?.toIntOrNull()
                    ?: (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                data["caller_name"].orEmpty().ifBlank { data["sender_name"].orEmpty() },
                data["body"].orEmpty().ifBlank { data["message"].orEmpty() }.ifBlank { "Te está llamando" }
            )
            "guino" -> showGuinoNotification(
                this,
                data["guino_id"]?.toIntOrNull() ?: (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                data["sender_name"].orEmpty(),
                data["message"].orEmpty()
            )
            "chat" -> showChatNotification(
                this,
                data["message_id"]?.toIntOrNull() ?: (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                data["sender_name"].orEmpty(),
                data["message"].orEmpty()
            )
            "notification" -> showActivityNotification(
                this,
                data["notification_id"]?.toIntOrNull()
                    ?: (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                data["title"].orEmpty().ifBlank { "Nueva notificación de Sin/Filtro" },
                data["body"].orEmpty().ifBlank { data["message"].orEmpty() },
                data["notification_type"].orEmpty()
            )
            else -> Log.w("SinFiltroFCM", "Se ignoró un push de tipo no reconocido: $type")
        }
    }

    companion object {
        const val PREFS = "sinfiltro_fcm"
        const val KEY_TOKEN = "fcm_token"
        private const val GUINO_CHANNEL_ID = "sinfiltro_guinos_sound_v2"
        private const val CHAT_CHANNEL_ID = "sinfiltro_chat_sound_v1"
        private const val CALL_CHANNEL_ID = "sinfiltro_incoming_calls_v1"
        private const val ACTIVITY_CHANNEL_ID = "sinfiltro_activity_aggpv_v3"

        /**
         * Below Android O channels do not exist, so the function returns at once and
         * publishNotification sets the sound per notification instead. Android keeps the sound and
         * importance of a channel that already exists, so calling this again for the same id has
         * no effect on them.
         */
        private fun createChannel(context: Context, channelId: String, channelName: String, description: String, soundResource: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The URI points at the raw resource by its integer id inside this package.
            val soundUri = Uri.parse("android.resource://${context.packageName}/$soundResource")
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
                this.description = description
                setSound(soundUri, attrs)
                enableVibration(true)
            }
            manager.createNotificationChannel(channel)
        }

        /**
         * Shared by all four show functions. The id serves both as the notification id and as the
         * PendingIntent request code, so each notification keeps its own tap intent. Failures are
         * only logged and never rethrown, so a bad push cannot crash the service.
         */
        private fun publishNotification(
            context: Context,
            id: Int,
            channelId: String,
            title: String,
            body: String,
            soundResource: Int?,
            logLabel: String,
        ) {
            val openIntent = Intent(context, MainActivity::class.java).apply {
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and
                // any activities above it are cleared, rather than a second copy being stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            // FLAG_UPDATE_CURRENT refreshes an existing intent that has the same request code.
            val pendingIntent = PendingIntent.getActivity(
                context, id, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
            // On Android O and later the channel sound set in createChannel wins and a
            // per-notification sound is ignored, so the sound is only set here on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && soundResource != null) {
                builder.setSound(Uri.parse("android.resource://${context.packageName}/$soundResource"))
            }
            try {
                // If the user has turned notifications off, the function returns without posting,
                // and the push is dropped rather than queued.
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    Log.e("SinFiltroFCM", "Android tiene desactivadas las notificaciones de Sin/Filtro")
                    return
                }
                NotificationManagerCompat.from(context).notify(id, builder.build())
                Log.i("SinFiltroFCM", "Notificación $logLabel publicada en Android. ID=$id")
            } catch (error: SecurityException) {
                Log.e("SinFiltroFCM", "Android bloqueó la notificación. Revisa POST_NOTIFICATIONS", error)
            } catch (error: Exception) {
                Log.e("SinFiltroFCM", "No se pudo publicar la notificación $logLabel", error)
            }
        }

        /**
         * Uses the same agg_pv sound as the activity notifications but a separate channel, so the
         * user can silence each one independently.
         */
        fun showGuinoNotification(context: Context, id: Int, sender: String, message: String) {
            createChannel(context, GUINO_CHANNEL_ID, "Guiños", "Notificaciones de guiños de Sin/Filtro", R.raw.agg_pv)
            publishNotification(
                context = context,
                id = id,
                channelId = GUINO_CHANNEL_ID,
                title = "Nuevo guiño de ${sender.ifBlank { "Alguien" }} 💗",
                body = message.ifBlank { "Te ha enviado un guiño." },
                soundResource = R.raw.agg_pv,
                logLabel = "de guiño"
            )
        }


        fun showChatNotification(context: Context, id: Int, sender: String, message: String) {
            createChannel(
                context,
                CHAT_CHANNEL_ID,
                "Mensajes",
                "Notificaciones de mensajes privados de Sin/Filtro",
                R.raw.notificacion
            )
            publishNotification(
                context = context,
                id = id,
                channelId = CHAT_CHANNEL_ID,
                title = "Nuevo mensaje de ${sender.ifBlank { "Alguien" }}",
                body = message.ifBlank { "Te ha enviado un mensaje." },
                soundResource = R.raw.notificacion,
                logLabel = "de mensaje"
            )
        }

        fun showIncomingCallNotification(context: Context, id: Int, caller: String, message: String) {
            createChannel(context, CALL_CHANNEL_ID, "Llamadas entrantes", "Avisos de llamadas entrantes de Sin/Filtro", R.raw.llamada_entrante)
            publishNotification(
                context = context,
                id = id,
                channelId = CALL_CHANNEL_ID,
                title = "Llamada entrante de ${caller.ifBlank { "Alguien" }}",
                body = message.ifBlank { "Te está llamando" },
                soundResource = R.raw.llamada_entrante,
                logLabel = "de llamada entrante"
            )
        }

        /**
         * notificationType only reaches the log label. The title default is applied again here so
         * that callers other than onMessageReceived also get one.
         */
        fun showActivityNotification(context: Context, id: Int, title: String, message: String, notificationType: String) {
            createChannel(context, ACTIVITY_CHANNEL_ID, "Actividad", "Likes, comentarios, seguidores y otras notificaciones de Sin/Filtro", R.raw.agg_pv)
            publishNotification(
                context = context,
                id = id,
                channelId = ACTIVITY_CHANNEL_ID,
                title = title.ifBlank { "Nueva notificación de Sin/Filtro" },
                body = message.ifBlank { "Tienes una nueva notificación." },
                soundResource = R.raw.agg_pv,
                logLabel = "de actividad ($notificationType)"
            )
        }
    }
}
