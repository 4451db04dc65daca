/*
 * Flat response record holding group details, membership flags, VIP price, sic_balance and two
 * csrf tokens. Every field has a default, so partial data still builds an object.
 */
package app.sinfiltro.nativeapp.data

/**
 * Without data, gate is open and message is null.
 */
data class NativeGroupAccessResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val group_id: Int = 0,
    val name: String = "",
    val description: String = "",
    val photo: String = "",
    val verified: Boolean = false,
    val is_private: Boolean = false,
    val is_vip: Boolean = false,
    val vip_price: Int = 0,
    val sic_balance: Int = 0,
    val is_member: Boolean = false,
    val is_creator: Boolean = false,
    val paid_before: Boolean = false,
    val request_status: String = "",
    val gate: String = "open",
    val csrf_vip: String = "",
    val csrf_private: String = ""
)
