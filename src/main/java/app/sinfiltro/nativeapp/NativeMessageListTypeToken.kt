/*
 * Subclass that captures List<NativeMessageDto> as a generic type for Gson deserialization.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.NativeMessageDto
import com.google.gson.reflect.TypeToken

class NativeMessageListTypeToken : TypeToken<List<NativeMessageDto>>()
