/*
 * Declares the Retrofit service interface for every HTTP endpoint the client calls. Retrofit
 * builds the implementation at runtime from the annotations, which set each call's relative path,
 * HTTP method, body encoding and wire names. The relative paths resolve against the base URL of
 * whatever Retrofit instance creates the service. Many methods share one path and differ only by
 * an `accion`-style field whose default value picks the operation, so callers usually leave those
 * defaults alone. Typed return classes are filled by the configured converter, a bare ResponseBody
 * must be read and closed by the caller, and Response<ResponseBody> exposes the status without
 * throwing.
 */
package app.sinfiltro.nativeapp.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

interface SinFiltroApi {

    /**
     * Returns the raw body with no converter applied, so the caller parses whatever format comes
     * back and must close the body afterwards.
     */
    @GET("includes/vip-corona-status.php")
    suspend fun vipCoronaStatus(): ResponseBody

    /**
     * Form-encoded POST, so both credentials are percent-encoded into the request body, not the
     * URL. The Kotlin names identifier and password map to the wire names identificador and senha.
     */
    @FormUrlEncoded
    @POST("api/v1/login.php")
    suspend fun login(
        @Field("identificador") identifier: String,
        @Field("senha") password: String,
    ): LoginResponse

    /**
     * The only field has a default, so calling with no arguments posts accion=registrar. Passing
     * another string changes the operation sent to the same path.
     */
    @FormUrlEncoded
    @POST("api/v1/capture-warning.php")
    suspend fun registerCaptureWarning(
        @Field("accion") action: String = "registrar",
    ): CaptureWarningResponse

    /**
     * GET with the action in the query string. sendGuino, respondGuino and registerFcmToken reach
     * the same guinos.php path by POST with other accion values.
     */
    @GET("api/v1/guinos.php")
    suspend fun pollGuinos(
        @Query("accion") action: String = "poll",
    ): GuinosResponse

    /**
     * The defaulted action comes before required parameters. Kotlin callers therefore either pass
     * all three positionally or name the rest, e.g. sendGuino(recipientId = 7, message = "hola"),
     * which posts accion=send&receptor_id=7&mensaje=hola.
     */
    @FormUrlEncoded
    @POST("api/v1/guinos.php")
    suspend fun sendGuino(
        @Field("accion") action: String = "send",
        @Field("receptor_id") recipientId: Int,
        @Field("mensaje") message: String,
    ): GuinoActionResponse

    /**
     * Same path as sendGuino, separated only by accion=respond. The answer string is sent verbatim
     * as respuesta.
     */
    @FormUrlEncoded
    @POST("api/v1/guinos.php")
    suspend fun respondGuino(
        @Field("accion") action: String = "respond",
        @Field("guino_id") guinoId: Int,
        @Field("respuesta") answer: String,
    ): GuinoActionResponse

    /**
     * description defaults to an empty string, so descripcion is still sent, just empty. Retrofit
     * drops a form field only when its value is null, which these non-null types rule out.
     */
    @FormUrlEncoded
    @POST("api/v1/report.php")
    suspend fun reportPublication(
        @Field("tipo_contenido") contentType: String = "publicacion",
        @Field("contenido_id") contentId: Int,
        @Field("motivo") reason: String,
        @Field("descripcion") description: String = "",
    ): ResponseBody

    /**
     * groupIdExplicit defaults to groupId because Kotlin evaluates defaults left to right and may
     * refer to earlier parameters. A call with groupId = 12 sends both contenido_id=12 and
     * grupo_id=12 unless the caller overrides the second.
     */
    @FormUrlEncoded
    @POST("api/v1/report.php")
    suspend fun reportGroup(
        @Field("tipo_contenido") contentType: String = "grupo",
        @Field("contenido_id") groupId: Int,
        @Field("grupo_id") groupIdExplicit: Int = groupId,
        @Field("motivo") reason: String,
        @Field("descripcion") description: String = "",
    ): ResponseBody

    /**
     * Posts to guinos.php with accion=register_token. platform defaults to "android", so a call
     * that passes only token still sends three fields.
     */
    @FormUrlEncoded
    @POST("api/v1/guinos.php")
    suspend fun registerFcmToken(
        @Field("accion") action: String = "register_token",
        @Field("token") token: String,
        @Field("plataforma") platform: String = "android",
    ): ResponseBody

    /**
     * date and time are plain strings passed through unchanged, so their format is entirely what
     * the caller builds. reminderBefore defaults to 1 and is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("api/v1/scheduled-outings.php")
    suspend fun createScheduledOuting(
        @Field("accion") action: String = "create",
        @Field("receptor_id") recipientId: Int,
        @Field("nombre") name: String,
        @Field("fecha") date: String,
        @Field("hora") time: String,
        @Field("recordatorio_antes") reminderBefore: Int = 1,
    ): ScheduledOutingResponse

    /**
     * With the default null userId, Retrofit leaves user_id out of the URL entirely. Passing 5
     * produces me.php?user_id=5.
     */
    @GET("api/v1/me.php")
    suspend fun me(@Query("user_id") userId: Int? = null): MeResponse

    /**
     * Paging happens through the query. The first page is feed.php?limit=30 because a null
     * beforeId is omitted. A later page adds before_id with an id the caller picks from the items
     * it already has.
     */
    @GET("api/v1/feed.php")
    suspend fun feed(
        @Query("limit") limit: Int = 30,
        @Query("before_id") beforeId: Int? = null,
    ): FeedResponse

    /**
     * Same path as feed, but always sends user_id and defaults to a larger page of 60. beforeId is
     * omitted when null, just as in feed.
     */
    @GET("api/v1/feed.php")
    suspend fun profileFeed(
        @Query("user_id") userId: Int,
        @Query("limit") limit: Int = 60,
        @Query("before_id") beforeId: Int? = null,
    ): FeedResponse

    /**
     * An empty query is still sent as q= because only null query values are dropped, never empty
     * strings.
     */
    @GET("api/v1/chats.php")
    suspend fun nativeChats(@Query("q") query: String = ""): NativeChatsResponse

    @GET("api/v1/groups.php")
    suspend fun nativeGroups(@Query("q") query: String = ""): NativeGroupsResponse

    /**
     * Differs from nativeGroups only by also sending id and accion=miembros on the same groups.php
     * path.
     */
    @GET("api/v1/groups.php")
    suspend fun nativeGroupMembers(
        @Query("id") groupId: Int,
        @Query("accion") action: String = "miembros",
    ): NativeGroupMembersResponse

    /**
     * A generic action call. Only action is required, and the other fields default to 0 or empty,
     * so every call sends all four fields even when the chosen action uses fewer.
     */
    @FormUrlEncoded
    @POST("chat/index.php")
    suspend fun chatIndexAction(
        @Field("accion") action: String,
        @Field("usuario_id") userId: Int = 0,
        @Field("clave") password: String = "",
        @Field("confirmar") confirmPassword: String = "",
    ): ResponseBody

    /**
     * ids is one string field, not a repeated one, so any list must be joined by the caller into a
     * single value. groupId goes out as 0 when left at its default.
     */
    @FormUrlEncoded
    @POST("chatgrupales/index.php")
    suspend fun groupIndexAction(
        @Field("accion") action: String,
        @Field("grupo_id") groupId: Int = 0,
        @Field("ids") ids: String = "",
    ): ResponseBody

    @GET("chatgrupales/grupo_mensajes.php")
    suspend fun groupMessages(
        @Query("grupo_id") groupId: Int,
    ): NativeMessagesResponse

    /**
     * messageIds is a single form field. Several ids must be combined into that one string by the
     * caller, and this interface imposes no separator.
     */
    @FormUrlEncoded
    @POST("chatgrupales/grupo_marcar_vistos.php")
    suspend fun markGroupMessagesSeen(
        @Field("grupo_id") groupId: Int,
        @Field("mensaje_ids") messageIds: String,
    ): ResponseBody

    @FormUrlEncoded
    @POST("chatgrupales/grupo_vaciar.php")
    suspend fun emptyGroupChat(
        @Field("grupo_id") groupId: Int,
    ): ResponseBody

    /**
     * Reads with accion=estado. setBlockStatus posts to the same bloquear.php path, with an action
     * the caller supplies and a csrf_token it must already hold.
     */
    @GET("bloquear.php")
    suspend fun blockStatus(
        @Query("accion") action: String = "estado",
        @Query("usuario_id") userId: Int,
    ): BlockStatusResponse

    @FormUrlEncoded
    @POST("bloquear.php")
    suspend fun setBlockStatus(
        @Field("accion") action: String,
        @Field("usuario_id") userId: Int,
        @Field("csrf_token") csrfToken: String,
    ): NativeActionResponse

    /**
     * Mixes URL and body parameters: id goes in the query string, while sf_pin_action and
     * mensaje_id go in the form body, which Retrofit allows on a form-encoded POST. messageId is
     * sent as 0 when left at its default.
     */
    @FormUrlEncoded
    @POST("chatgrupales/chat_grupos.php")
    suspend fun groupPinAction(
        @Query("id") groupId: Int,
        @Field("sf_pin_action") action: String,
        @Field("mensaje_id") messageId: Int = 0,
    ): NativePinnedResponse

    @GET("chatgrupales/grupo_social.php")
    suspend fun groupSocialState(
        @Query("grupo_id") groupId: Int,
        @Query("mensaje_id") messageId: Int,
    ): NativeSocialStateResponse

    @GET("api/v1/group_access.php")
    suspend fun groupAccessInfo(
        @Query("id") groupId: Int,
    ): NativeGroupAccessResponse

    /**
     * The four api_avatar.php calls share one path. This GET is the only one that sends no accion.
     * The other three add accion as a query or form value.
     */
    @GET("historias/api_avatar.php")
    suspend fun avatarStories(
        @Query("usuario_id") userId: Int,
    ): ResponseBody

    @GET("historias/api_avatar.php")
    suspend fun avatarStoryComments(
        @Query("accion") action: String = "comentarios_historia",
        @Query("historia_id") storyId: Int,
    ): ResponseBody

    /**
     * Both storyId and ownerId are required and sent as form fields next to accion=like_historia.
     */
    @FormUrlEncoded
    @POST("historias/api_avatar.php")
    suspend fun likeAvatarStory(
        @Field("accion") action: String = "like_historia",
        @Field("historia_id") storyId: Int,
        @Field("dueno_id") ownerId: Int,
    ): ResponseBody

    @FormUrlEncoded
    @POST("historias/api_avatar.php")
    suspend fun addAvatarStoryComment(
        @Field("accion") action: String = "agregar_comentario_historia",
        @Field("historia_id") storyId: Int,
        @Field("comentario") comment: String,
    ): ResponseBody

    /**
     * A plain call sends accion=actualizar and marcar_leido=1. Passing markRead = 0 sends the same
     * request with that flag cleared.
     */
    @GET("chat.php")
    suspend fun privateMessages(
        @Query("usuario") userId: Int,
        @Query("accion") action: String = "actualizar",
        @Query("marcar_leido") markRead: Int = 1,
    ): NativeMessagesResponse

    @GET("chatgrupales/grupo_comentarios.php")
    suspend fun groupComments(
        @Query("grupo_id") groupId: Int,
        @Query("mensaje_id") messageId: Int,
    ): NativeCommentsResponse

    /**
     * userId defaults to 0 and is sent as usuario_id=0 rather than omitted, because the type is a
     * non-null Int.
     */
    @GET("boomerangs/index.php")
    suspend fun nativeBoomerangs(
        @Query("accion") action: String = "lista_nativa",
        @Query("usuario_id") userId: Int = 0,
    ): ResponseBody

    @GET("boomerangs/index.php")
    suspend fun nativeBoomerangComments(
        @Query("accion") action: String = "comentarios",
        @Query("boomerang_id") boomerangId: Int,
    ): ResponseBody

    /**
     * One method serves several operations chosen by action. Unused fields still go out with their
     * defaults (empty comment, amount 1, commentId and replyTo 0), so every call sends all six
     * fields.
     */
    @FormUrlEncoded
    @POST("boomerangs/index.php")
    suspend fun nativeBoomerangAction(
        @Field("accion") action: String,
        @Field("boomerang_id") boomerangId: Int,
        @Field("comentario") comment: String = "",
        @Field("cantidad") amount: Int = 1,
        @Field("comentario_id") commentId: Int = 0,
        @Field("respuesta_a") replyTo: Int = 0,
    ): ResponseBody

    /**
     * usuario travels in the query string and the remaining values in the form body. destination
     * defaults to an empty string and is still sent.
     */
    @FormUrlEncoded
    @POST("chat.php")
    suspend fun privateMessageAction(
        @Query("usuario") userId: Int,
        @Field("accion") action: String,
        @Field("mensaje_id") messageId: Int,
        @Field("destino") destination: String = "",
    ): NativeActionResponse

    /**
     * Same query-plus-form layout as privateMessageAction. messageId is sent as 0 when left at its
     * default.
     */
    @FormUrlEncoded
    @POST("chat.php")
    suspend fun privatePinnedAction(
        @Query("usuario") userId: Int,
        @Field("accion") action: String,
        @Field("mensaje_id") messageId: Int = 0,
    ): NativePinnedResponse

    /**
     * Posts accion=estado_actividad with the caller's state string. The chat partner id sits in
     * the query string, as in the other chat.php POSTs.
     */
    @FormUrlEncoded
    @POST("chat.php")
    suspend fun updatePrivateActivity(
        @Query("usuario") userId: Int,
        @Field("accion") action: String = "estado_actividad",
        @Field("estado_actividad") state: String,
    ): NativeActionResponse

    /**
     * Every optional field is sent even when empty or 0. Only action varies per call unless the
     * caller fills newMode, decision, response or requestId.
     */
    @FormUrlEncoded
    @POST("chat.php")
    suspend fun privateChatControl(
        @Query("usuario") userId: Int,
        @Field("accion") action: String,
        @Field("nuevo_modo") newMode: String = "",
        @Field("decision") decision: String = "",
        @Field("respuesta") response: String = "",
        @Field("solicitud_id") requestId: Int = 0,
    ): NativeActionResponse

    @GET("guardar_mensajes.php")
    suspend fun savedChatMessages(
        @Query("accion") action: String = "listar",
    ): NativeSavedMessagesResponse

    /**
     * origen_grupo_id is always sent and is 0 when groupId is left at its default.
     */
    @FormUrlEncoded
    @POST("guardar_mensajes.php")
    suspend fun saveChatMessage(
        @Field("accion") action: String = "guardar_mensaje",
        @Field("origen_tipo") sourceType: String,
        @Field("origen_id") sourceId: Int,
        @Field("origen_grupo_id") groupId: Int = 0,
    ): NativeActionResponse

    @FormUrlEncoded
    @POST("guardar_mensajes.php")
    suspend fun createPersonalSavedNote(
        @Field("accion") action: String = "crear_personal",
        @Field("contenido") content: String,
    ): NativeActionResponse

    @Multipart
    @POST("guardar_mensajes.php")
    suspend fun uploadPersonalSavedFile(
        @Part("accion") action: RequestBody,
        @Part archivo: MultipartBody.Part,
    ): NativeActionResponse

    /**
     * Deletes by the numeric id field with accion=eliminar_personal, the counterpart of
     * createPersonalSavedNote and uploadPersonalSavedFile on the same path.
     */
    @FormUrlEncoded
    @POST("guardar_mensajes.php")
    suspend fun deletePersonalSavedItem(
        @Field("accion") action: String = "eliminar_personal",
        @Field("id") id: Int,
    ): NativeActionResponse

    /**
     * recipientsJson goes out as one form field. The caller serialises the recipient list to JSON
     * text first, and form encoding then percent-escapes it.
     */
    @FormUrlEncoded
    @POST("compartir_masivo.php")
    suspend fun shareMessageMassively(
        @Field("accion") action: String = "compartir",
        @Field("origen_tipo") sourceType: String,
        @Field("origen_id") sourceId: Int,
        @Field("origen_grupo_id") sourceGroupId: Int = 0,
        @Field("destinatarios") recipientsJson: String,
    ): ShareResultResponse

    @GET("compartir_masivo.php")
    suspend fun shareRecipients(
        @Query("accion") action: String = "destinatarios",
    ): ShareRecipientsResponse

    /**
     * All four values default to empty strings and are always sent. Filling only the vip pair or
     * only the privado pair still sends the other pair as empty values.
     */
    @FormUrlEncoded
    @POST("chatgrupales/chat_grupos.php")
    suspend fun submitGroupAccess(
        @Query("id") groupId: Int,
        @Field("accion_vip") vipAction: String = "",
        @Field("csrf_vip") vipCsrf: String = "",
        @Field("accion_privado") privateAction: String = "",
        @Field("csrf_privado") privateCsrf: String = "",
    ): ResponseBody

    /**
     * Uses the English field name action instead of the accion used almost everywhere else. A
     * field copied from another method would not match here.
     */
    @FormUrlEncoded
    @POST("api/v1/group_access.php")
    suspend fun joinPublicGroup(
        @Field("grupo_id") groupId: Int,
        @Field("action") action: String = "join_public",
    ): ResponseBody

    /**
     * message defaults to comment, so the same text is sent under both comentario and mensaje
     * unless the caller overrides the second.
     */
    @FormUrlEncoded
    @POST("chatgrupales/grupo_comentarios.php")
    suspend fun addGroupComment(
        @Field("grupo_id") groupId: Int,
        @Field("mensaje_id") messageId: Int,
        @Field("comentario") comment: String,
        @Field("mensaje") message: String = comment,
    ): NativeActionResponse

    /**
     * The message identifier has three required slots: id, mensaje_id and id_mensaje. A caller
     * deleting message 42 passes id = 42, messageId = 42 and alternateId = 42, and all three are
     * sent as given.
     */
    @FormUrlEncoded
    @POST("chatgrupales/eliminar_mensaje.php")
    suspend fun deleteGroupMessage(
        @Field("accion") action: String = "eliminar_mensaje",
        @Field("accion_tipo") actionType: String = "eliminar",
        @Field("id") id: Int,
        @Field("mensaje_id") messageId: Int,
        @Field("id_mensaje") alternateId: Int,
        @Field("grupo_id") groupId: Int,
    ): NativeActionResponse

    /**
     * Posts only the message and group ids. likeGroupMessage and reactGroupMessage use separate
     * paths, and reactGroupMessage adds the emoji string.
     */
    @FormUrlEncoded
    @POST("chatgrupales/grupo_like.php")
    suspend fun likeGroupMessage(
        @Field("mensaje_id") messageId: Int,
        @Field("grupo_id") groupId: Int,
    ): NativeActionResponse

    @FormUrlEncoded
    @POST("chatgrupales/grupo_reaccion.php")
    suspend fun reactGroupMessage(
        @Field("mensaje_id") messageId: Int,
        @Field("emoji") emoji: String,
        @Field("grupo_id") groupId: Int,
    ): NativeActionResponse

    /**
     * replyA and replyToId default to replyId. sendGroupMessage(groupId = 3, message = "hi",
     * replyId = 88) therefore sends respuesta_id, respuesta_a and reply_to_id all as 88. With no
     * reply, all three are 0. once is an Int flag sent as ver_una_vez and is 0 by default.
     */
    @FormUrlEncoded
    @POST("chatgrupales/grupo_enviar.php")
    suspend fun sendGroupMessage(
        @Field("grupo_id") groupId: Int,
        @Field("mensaje") message: String,
        @Field("fuente") font: String = "",
        @Field("tipo") messageType: String = "texto",
        @Field("ver_una_vez") once: Int = 0,
        @Field("respuesta_id") replyId: Int = 0,
        @Field("respuesta_a") replyA: Int = replyId,
        @Field("reply_to_id") replyToId: Int = replyId,
        @Field("respondido_nombre") repliedName: String = "",
        @Field("respondido_texto") repliedText: String = "",
    ): NativeSendResponse

    /**
     * chat_grupos.php serves many operations. This one selects by the pv_action field, not accion,
     * with respond as its default.
     */
    @FormUrlEncoded
    @POST("chatgrupales/chat_grupos.php")
    suspend fun respondGroupPvProposal(
        @Query("id") groupId: Int,
        @Field("pv_action") action: String = "respond",
        @Field("propuesta_id") proposalId: Int,
        @Field("respuesta") answer: String,
    ): ResponseBody

    @FormUrlEncoded
    @POST("chatgrupales/chat_grupos.php")
    suspend fun sendPrivateProposal(
        @Query("id") groupId: Int,
        @Field("pv_action") action: String = "send",
        @Field("receptor_id") recipientId: Int,
        @Field("mensaje") message: String,
    ): NativeActionResponse

    /**
     * GET counterpart of sendPrivateProposal and respondGroupPvProposal on the same path. Both id
     * and pv_action=poll travel in the query string.
     */
    @GET("chatgrupales/chat_grupos.php")
    suspend fun pollGroupPvProposals(
        @Query("id") groupId: Int,
        @Query("pv_action") action: String = "poll",
    ): NativePvPollResponse

    /**
     * blurPct is an Int sent as decimal text, and its range is not checked here. csrf defaults to
     * an empty string, which is still sent.
     */
    @FormUrlEncoded
    @POST("chatgrupales/chat_grupos.php")
    suspend fun groupBgAction(
        @Query("id") groupId: Int,
        @Field("accion") action: String,
        @Field("csrf") csrf: String = "",
        @Field("blur_pct") blurPct: Int = 0,
    ): ResponseBody

    @FormUrlEncoded
    @POST("chatgrupales/chat_grupos.php")
    suspend fun groupThemeAction(
        @Query("id") groupId: Int,
        @Field("accion") action: String,
        @Field("tema") theme: String = "",
        @Field("csrf") csrf: String = "",
    ): ResponseBody

    @Multipart
    @POST("chatgrupales/chat_grupos.php")
    suspend fun uploadGroupBackground(
        @Query("id") groupId: Int,
        @Part("accion") action: RequestBody,
        @Part("csrf") csrf: RequestBody,
        @Part fondo_chat: MultipartBody.Part,
    ): ResponseBody

    @GET("chatgrupales/perfil_grupo.php")
    suspend fun groupStories(
        @Query("id") groupId: Int,
        @Query("accion") action: String = "listar_historias_grupo",
    ): ResponseBody

    /**
     * Multipart upload with the group id in the URL and the action and title as caller-built
     * RequestBody parts. deleteGroupStory on the same path uses form encoding instead.
     */
    @Multipart
    @POST("chatgrupales/perfil_grupo.php")
    suspend fun uploadGroupStory(
        @Query("id") groupId: Int,
        @Part("accion") action: RequestBody,
        @Part("titulo_historia") title: RequestBody,
        @Part archivo: MultipartBody.Part,
    ): ResponseBody

    @FormUrlEncoded
    @POST("chatgrupales/perfil_grupo.php")
    suspend fun deleteGroupStory(
        @Query("id") groupId: Int,
        @Field("accion") action: String = "eliminar_historia_grupo",
        @Field("historia_id") storyId: Int,
    ): ResponseBody

    /**
     * A GET with fixed Accept and X-Requested-With headers added to this call only. Any other
     * headers come from the client that Retrofit wraps.
     */
    @GET("chatgrupales/salir_grupo.php")
    @Headers("Accept: application/json", "X-Requested-With: XMLHttpRequest")
    suspend fun leaveNativeGroup(@Query("grupo_id") groupId: Int): ResponseBody

    /**
     * foto is optional. When it is null Retrofit skips the part, so the multipart body then holds
     * only nombre.
     */
    @Multipart
    @POST("chatgrupales/crear.php")
    suspend fun createNativeGroup(
        @Part("nombre") name: RequestBody,
        @Part foto: MultipartBody.Part? = null,
    ): ResponseBody

    /**
     * Uses the English field name action, and requestId defaults to 0 but is still sent as
     * solicitud_id=0.
     */
    @FormUrlEncoded
    @POST("api/v1/group_requests.php")
    suspend fun manageGroupRequest(
        @Field("grupo_id") groupId: Int,
        @Field("action") action: String,
        @Field("solicitud_id") requestId: Int = 0,
    ): NativeGroupRequestActionResponse

    @GET("api/v1/group_requests.php")
    suspend fun groupRequests(@Query("id") groupId: Int): NativeGroupRequestsResponse

    /**
     * With defaults, groupActivity(groupId) alone posts grupo_id, accion=heartbeat and an empty
     * actividad field.
     */
    @FormUrlEncoded
    @POST("chatgrupales/actividad_grupo.php")
    suspend fun groupActivity(
        @Field("grupo_id") groupId: Int,
        @Field("accion") action: String = "heartbeat",
        @Field("actividad") activity: String = "",
    ): NativeGroupPresenceResponse

    /**
     * Sends only post_id. LikeResponse is filled by the converter from whatever the endpoint
     * returns.
     */
    @FormUrlEncoded
    @POST("api/v1/like.php")
    suspend fun like(
        @Field("post_id") postId: Int,
    ): LikeResponse

    /**
     * Returns Response<ResponseBody>, so a non-2xx status comes back as a value the caller checks
     * with isSuccessful or code(), not as an HttpException. The caller must close the body. Every
     * text value is a RequestBody the caller builds, including the flag parts es_bumeran and
     * es_flash.
     */
    @Multipart
    @POST("publicar.php")
    suspend fun publishNative(
        @Part("modo") mode: RequestBody,
        @Part("modoSelector") modeSelector: RequestBody,
        @Part("bumeran") boomerang: RequestBody,
        @Part("es_bumeran") isBoomerang: RequestBody,
        @Part("tipo_publicacion") publicationType: RequestBody,
        @Part("descripcion") description: RequestBody,
        @Part("cancion_nombre") songName: RequestBody,
        @Part("es_flash") flash: RequestBody,
        @Part("flash_duracion") flashDuration: RequestBody,
        @Part archivo: MultipartBody.Part,
    ): Response<ResponseBody>

    /**
     * The static query modo=grupo is part of the relative URL itself. The form arrives as a
     * prebuilt list of parts, so the caller controls every name and file included.
     */
    @Multipart
    @POST("publicar.php?modo=grupo")
    suspend fun publishGroupNative(
        @Part parts: List<MultipartBody.Part>,
    ): Response<ResponseBody>

    /**
     * Adds the fixed header X-SF-Native: 1 to this request only. Like publishNative, it returns
     * the full Response, so status codes can be read without catching exceptions.
     */
    @Multipart
    @Headers("X-SF-Native: 1")
    @POST("editar_perfil.php")
    suspend fun saveNativeProfile(
        @Part parts: List<MultipartBody.Part>,
    ): Response<ResponseBody>

    @GET("api/v1/profile-edit-options.php")
    suspend fun profileEditOptions(): ResponseBody

    @Multipart
    @POST("api/v1/profile-audio.php")
    suspend fun saveProfileAudio(
        @Part parts: List<MultipartBody.Part>,
    ): ResponseBody

    /**
     * ajax defaults to 1, so the URL always carries ajax=1 before the query text, which Retrofit
     * percent-encodes.
     */
    @GET("buscar.php")
    suspend fun searchGlobal(
        @Query("ajax") ajax: Int = 1,
        @Query("q") query: String,
    ): ResponseBody

    /**
     * index.php is shared by the notification calls and the feed publication calls further down.
     * Only the accion value separates them.
     */
    @FormUrlEncoded
    @POST("index.php")
    suspend fun markNotificationRead(
        @Field("accion") action: String = "leer_notificacion",
        @Field("notificacion_id") notificationId: Int,
    ): ResponseBody

    @FormUrlEncoded
    @POST("index.php")
    suspend fun markAllNotificationsRead(
        @Field("accion") action: String = "marcar_todas_leidas",
    ): ResponseBody

    /**
     * cover defaults to an empty string and is still sent as portada. storyId and title are
     * required.
     */
    @FormUrlEncoded
    @POST("perfil.php")
    suspend fun createProfileHighlight(
        @Field("accion") action: String = "crear_destacada",
        @Field("historia_id") storyId: Int,
        @Field("titulo") title: String,
        @Field("portada") cover: String = "",
    ): ResponseBody

    @FormUrlEncoded
    @POST("perfil.php")
    suspend fun deleteProfileHighlight(
        @Field("accion") action: String = "eliminar_destacada",
        @Field("destacada_id") highlightId: Int,
    ): ResponseBody

    @FormUrlEncoded
    @POST("perfil.php")
    suspend fun deleteProfileStory(
        @Field("accion") action: String = "eliminar_historia",
        @Field("historia_id") storyId: Int,
    ): ResponseBody

    /**
     * Multipart upload to perfil.php. The file part is unnamed, so its form-data name must be set
     * when the caller builds it.
     */
    @Multipart
    @POST("perfil.php")
    suspend fun uploadProfileStory(
        @Part("accion") action: RequestBody,
        @Part("titulo_historia") title: RequestBody,
        @Part archivoHistoria: MultipartBody.Part,
    ): ResponseBody

    /**
     * stickers.php backs every sticker call below. This plain GET is the only one that sends no
     * accion.
     */
    @GET("api/v1/stickers.php")
    suspend fun stickerLibrary(): ResponseBody

    @FormUrlEncoded
    @POST("api/v1/stickers.php")
    suspend fun createStickerPack(
        @Field("accion") action: String = "crear_pack",
        @Field("nombre") name: String,
    ): ResponseBody

    @Multipart
    @POST("api/v1/stickers.php")
    suspend fun uploadStickerToLibrary(
        @Part("accion") action: RequestBody,
        @Part("pack_id") packId: RequestBody,
        @Part archivo: MultipartBody.Part,
    ): ResponseBody

    /**
     * Sends two file parts plus visual_inicio and audio_inicio. Those start values are RequestBody
     * objects whose text format is chosen by the caller.
     */
    @Multipart
    @POST("api/v1/stickers.php")
    suspend fun createSinfSticker(
        @Part("accion") action: RequestBody,
        @Part("pack_id") packId: RequestBody,
        @Part("visual_inicio") visualStart: RequestBody,
        @Part("audio_inicio") audioStart: RequestBody,
        @Part visual: MultipartBody.Part,
        @Part audio: MultipartBody.Part,
    ): ResponseBody

    /**
     * Needs both packId and stickerId. Both are sent as decimal text next to
     * accion=eliminar_sticker.
     */
    @FormUrlEncoded
    @POST("api/v1/stickers.php")
    suspend fun deleteSticker(
        @Field("accion") action: String = "eliminar_sticker",
        @Field("pack_id") packId: Int,
        @Field("sticker_id") stickerId: Int,
    ): ResponseBody

    @FormUrlEncoded
    @POST("api/v1/stickers.php")
    suspend fun renameStickerPack(
        @Field("accion") action: String = "renombrar_pack",
        @Field("pack_id") packId: Int,
        @Field("nombre") name: String,
    ): ResponseBody

    @FormUrlEncoded
    @POST("api/v1/stickers.php")
    suspend fun deleteStickerPack(
        @Field("accion") action: String = "eliminar_pack",
        @Field("pack_id") packId: Int,
    ): ResponseBody

    /**
     * GET with accion and q in the query string. importGlobalSticker then posts a chosen
     * sticker_id into a pack.
     */
    @GET("api/v1/stickers.php")
    suspend fun searchGlobalStickers(
        @Query("accion") action: String = "buscar_global",
        @Query("q") query: String,
    ): ResponseBody

    @FormUrlEncoded
    @POST("api/v1/stickers.php")
    suspend fun importGlobalSticker(
        @Field("accion") action: String = "importar_sticker_global",
        @Field("sticker_id") stickerId: Int,
        @Field("pack_id") packId: Int,
    ): ResponseBody

    @FormUrlEncoded
    @POST("api/v1/stickers.php")
    suspend fun shareStickerPack(
        @Field("accion") action: String = "compartir_pack",
        @Field("pack_id") packId: Int,
    ): ResponseBody

    @FormUrlEncoded
    @POST("api/v1/stickers.php")
    suspend fun publishGlobalStickerPack(
        @Field("accion") action: String = "publicar_global",
        @Field("pack_id") packId: Int,
    ): ResponseBody

    /**
     * The token travels in the URL query for this GET. importSharedStickerPack sends the same
     * token in the form body.
     */
    @GET("api/v1/stickers.php")
    suspend fun sharedStickerPack(
        @Query("accion") action: String = "compartido",
        @Query("token") token: String,
    ): ResponseBody

    @FormUrlEncoded
    @POST("api/v1/stickers.php")
    suspend fun importSharedStickerPack(
        @Field("accion") action: String = "importar_compartido",
        @Field("token") token: String,
    ): ResponseBody

    @GET("fuentes/fuentes.php")
    suspend fun fontsList(): ResponseBody

    /**
     * app-lock.php backs the status, save, verify and disable calls. In the POSTs the PIN travels
     * only in the form body, never in the URL.
     */
    @GET("api/v1/app-lock.php")
    suspend fun appLockStatus(
        @Query("accion") action: String = "estado",
    ): ResponseBody

    /**
     * pin and repeatPin are both sent exactly as given. Nothing in this method compares them.
     */
    @FormUrlEncoded
    @POST("api/v1/app-lock.php")
    suspend fun saveAppLock(
        @Field("accion") action: String = "guardar",
        @Field("pin") pin: String,
        @Field("repetir_pin") repeatPin: String,
        @Field("modo") mode: String,
    ): ResponseBody

    @FormUrlEncoded
    @POST("api/v1/app-lock.php")
    suspend fun verifyAppLock(
        @Field("accion") action: String = "verificar",
        @Field("pin") pin: String,
    ): ResponseBody

    @FormUrlEncoded
    @POST("api/v1/app-lock.php")
    suspend fun disableAppLock(
        @Field("accion") action: String = "desactivar",
        @Field("pin") pin: String,
    ): ResponseBody

    /**
     * accepted is a Boolean, which Retrofit's default string conversion sends as "true" or
     * "false".
     */
    @FormUrlEncoded
    @POST("eliminar-cuenta.php")
    suspend fun deleteAccount(
        @Field("senha") password: String,
        @Field("confirmacion") confirmation: String,
        @Field("acepta_consecuencias") accepted: Boolean,
    ): ResponseBody

    /**
     * Edits go through index.php with accion=editar_publicacion. The new description replaces
     * nothing client-side and is simply sent as given.
     */
    @FormUrlEncoded
    @POST("index.php")
    suspend fun editFeedPublication(
        @Field("accion") action: String = "editar_publicacion",
        @Field("publicacion_id") publicationId: Int,
        @Field("descripcion") description: String,
    ): ResponseBody

    @FormUrlEncoded
    @POST("index.php")
    suspend fun deleteFeedPublication(
        @Field("accion") action: String = "eliminar",
        @Field("publicacion_id") publicationId: Int,
    ): ResponseBody

    /**
     * Same path and publicacion_id field as deleteFeedPublication, but with a different accion and
     * an extra mensaje field.
     */
    @FormUrlEncoded
    @POST("index.php")
    suspend fun moderateFeedPublication(
        @Field("accion") action: String = "eliminar_admin_moderacion",
        @Field("publicacion_id") publicationId: Int,
        @Field("mensaje") message: String,
    ): ResponseBody

    /**
     * amount is sent as decimal text. No sign or upper bound is checked here.
     */
    @FormUrlEncoded
    @POST("index.php")
    suspend fun transferFeedCoins(
        @Field("accion") action: String = "transferir_monedas_sin",
        @Field("publicacion_id") publicationId: Int,
        @Field("cantidad") amount: Int,
    ): ResponseBody

    /**
     * Pairs with groupSinReactionInfo on the same path: this POST sends accion=transferir, while
     * the GET reads with accion=info_mensaje.
     */
    @FormUrlEncoded
    @POST("chatgrupales/chat_reaccion_monedas_sin.php")
    suspend fun transferGroupSinReaction(
        @Field("accion") action: String = "transferir",
        @Field("mensaje_id") messageId: Int,
        @Field("grupo_id") groupId: Int,
        @Field("cantidad") amount: Int,
    ): NativeSinReactionTransferResponse

    @GET("chatgrupales/chat_reaccion_monedas_sin.php")
    suspend fun groupSinReactionInfo(
        @Query("accion") action: String = "info_mensaje",
        @Query("mensaje_id") messageId: Int,
        @Query("grupo_id") groupId: Int,
    ): NativeSinReactionInfoResponse

    /**
     * Every value, even numeric ids and flags, is a RequestBody, so the caller converts values
     * such as replyId 88 to text bodies itself. The three reply fields match those that
     * sendGroupMessage fills from one replyId.
     */
    @Multipart
    @POST("chatgrupales/grupo_subir.php")
    suspend fun uploadGroupAttachment(
        @Part("grupo_id") groupId: RequestBody,
        @Part("tipo") type: RequestBody,
        @Part("es_sinf") isSinf: RequestBody,
        @Part("mensaje") message: RequestBody,
        @Part("ver_una_vez") viewOnce: RequestBody,
        @Part("fuente") font: RequestBody,
        @Part("botones") buttonsJson: RequestBody,
        @Part("respuesta_id") replyId: RequestBody,
        @Part("respuesta_a") replyA: RequestBody,
        @Part("reply_to_id") replyToId: RequestBody,
        @Part("respondido_nombre") repliedName: RequestBody,
        @Part("respondido_texto") repliedText: RequestBody,
        @Part archivo: MultipartBody.Part,
    ): ResponseBody

    @Multipart
    @POST("chat/enviar.php")
    @Streaming
    suspend fun previewSinAttachment(
        @Part("action") action: RequestBody,
        @Part archivo: MultipartBody.Part,
    ): ResponseBody

    /**
     * The private upload names its view-once flag vista_una_vez, while group sends use
     * ver_una_vez. All values are caller-built RequestBody parts.
     */
    @Multipart
    @POST("chat/enviar.php")
    suspend fun sendPrivateAttachment(
        @Part("receptor_id") userId: RequestBody,
        @Part("mensaje") message: RequestBody,
        @Part("tipo_mensaje") type: RequestBody,
        @Part("modo_chat") mode: RequestBody,
        @Part("fuente") font: RequestBody,
        @Part("vista_una_vez") viewOnce: RequestBody,
        @Part("respuesta_id") replyId: RequestBody,
        @Part archivo: MultipartBody.Part,
    ): NativeSendResponse

    /**
     * A plain text send needs only userId and message. tipo_mensaje and modo_chat default to
     * "normal", and respuesta_id defaults to 0.
     */
    @FormUrlEncoded
    @POST("chat/enviar.php")
    suspend fun sendPrivateMessage(
        @Field("receptor_id") userId: Int,
        @Field("mensaje") message: String,
        @Field("tipo_mensaje") type: String = "normal",
        @Field("modo_chat") mode: String = "normal",
        @Field("fuente") font: String = "",
        @Field("respuesta_id") replyId: Int = 0,
    ): NativeSendResponse

    /**
     * The confidential check uses a GET query, while activatePrivateConfidential posts usuario and
     * palabra to the same path.
     */
    @GET("chat/confidencial.php")
    suspend fun checkPrivateConfidential(
        @Query("accion") action: String = "comprobar",
        @Query("usuario") userId: Int,
    ): ResponseBody

    @FormUrlEncoded
    @POST("chat/confidencial.php")
    suspend fun activatePrivateConfidential(
        @Field("accion") action: String = "activar",
        @Field("usuario") userId: Int,
        @Field("palabra") word: String,
    ): ResponseBody

    @FormUrlEncoded
    @POST("chat/revelar.php")
    suspend fun revealPrivateSecret(
        @Field("mensaje_id") messageId: Int,
    ): ResponseBody

    /**
     * Returns a typed NativeConsumeOnceResponse, whereas the group variant below returns a raw
     * body the caller must parse and close.
     */
    @FormUrlEncoded
    @POST("chat/consumir.php")
    suspend fun consumePrivateOnce(
        @Field("mensaje_id") messageId: Int,
    ): NativeConsumeOnceResponse

    @FormUrlEncoded
    @POST("chatgrupales/grupo_ver_una_vez.php")
    suspend fun consumeGroupOnce(
        @Field("grupo_id") groupId: Int,
        @Field("mensaje_id") messageId: Int,
    ): ResponseBody

    /**
     * ids is one query value, so the caller joins several user ids itself before calling.
     */
    @GET("presencia.php")
    suspend fun presenceCheck(@Query("ids") ids: String): ResponseBody

    @FormUrlEncoded
    @POST("presencia.php")
    suspend fun presencePing(@Field("accion") action: String = "ping"): ResponseBody

    /**
     * Both type and id are required query parameters, and the converter parses the result into
     * NativeRealtimeTokenResponse.
     */
    @GET("api/v1/realtime-token.php")
    suspend fun realtimeToken(
        @Query("type") type: String,
        @Query("id") id: Int,
    ): NativeRealtimeTokenResponse

    /**
     * Only the target user id is sent. The same call is made whatever the current follow state,
     * and FollowResponse carries the outcome.
     */
    @FormUrlEncoded
    @POST("seguir.php")
    suspend fun toggleFollow(
        @Field("seguido_id") userId: Int,
    ): FollowResponse

    /**
     * durationMs is a Long that defaults to 0L, so events without a duration still send
     * duration_ms=0.
     */
    @FormUrlEncoded
    @POST("api/v1/recommendation-event.php")
    suspend fun recommendationEvent(
        @Field("content_type") contentType: String,
        @Field("content_id") contentId: Int,
        @Field("creator_id") creatorId: Int,
        @Field("event_type") eventType: String,
        @Field("duration_ms") durationMs: Long = 0L,
    ): ResponseBody
}
