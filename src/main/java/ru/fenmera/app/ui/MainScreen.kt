/*
 * Builds the main screen in Jetpack Compose with a dark Material 3 theme. The screen keeps no
 * state of its own: connection state, token, expiry, routing flag and busy flag come in as
 * parameters, and every user action goes back out through a callback. A blank token shows only the
 * subscription-link card. Otherwise the screen shows the round connect button with a status line
 * and a bottom panel for expiry, split routing, refresh and support. The busy flag disables the
 * main actions and swaps their content for progress spinners.
 */
package ru.fenmera.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import ru.fenmera.app.vpn.VpnState

/**
 * Главный экран ШКВАЛ VPN.
 *  - огромная кнопка подключения в центре
 *  - статус
 *  - кнопка обновить
 *  - кнопка поддержки
 *  - блок с ссылкой подписки пока токен не введён
 */

private val BgTop = Color(0xFF0F0C29)
/**
 * These colours are shared by the theme's color scheme, the vertical background gradient and the
 * individual widgets, so changing one here changes all of them.
 */
private val BgBottom = Color(0xFF1A1740)
private val Accent = Color(0xFF00D2FF)
private val Danger = Color(0xFFFF5370)
private val Muted = Color(0xFF8B8BA7)

/**
 * Wraps content in a dark scheme built from the file's colour constants, so Material widgets
 * inside default to Accent as primary and Danger as error.
 */
@Composable
fun ShkvalTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Color(0xFF04121A),
            background = BgTop,
            onBackground = Color.White,
            surface = BgBottom,
            onSurface = Color.White,
            error = Danger,
        ),
        content = content,
    )
}

/**
 * Chooses between two layouts from the token alone. A blank token (empty or whitespace only) shows
 * TokenCard, and any other token shows the connect button, status and InfoPanel. The callbacks are
 * passed straight to the child composables unchanged.
 */
@Composable
fun MainScreen(
    state: VpnState,
    activeServer: String,
    errorText: String,
    token: String,
    expiryEpoch: Long,
    splitRouting: Boolean,
    busy: Boolean,
    onToggle: () -> Unit,
    onSaveToken: (String) -> Unit,
    onRefresh: () -> Unit,
    onSplitChange: (Boolean) -> Unit,
    onSupport: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(BgTop, BgBottom))),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(24.dp))
            Text(
                "ШКВАЛ",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                "VPN",
                color = Accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )

            // This weight spacer and the one below have equal weights, so the middle block (token
            // card or connect button) is centred vertically between the header and the bottom
            // panel.
            Spacer(Modifier.weight(1f))

            if (token.isBlank()) {
                TokenCard(onSaveToken = onSaveToken, busy = busy, error = errorText)
            } else {
                ConnectButton(state = state, busy = busy, onClick = onToggle)
                Spacer(Modifier.height(20.dp))
                // This when has no else branch, so it must cover every VpnState value; a new state
                // value will stop it compiling until a label is added.
                val statusText = when (state) {
                    VpnState.Connected -> "Подключено"
                    VpnState.Connecting -> "Подключение…"
                    VpnState.Error -> "Ошибка подключения"
                    VpnState.Disconnected -> "Отключено"
                }
                // Connecting falls into else and is shown in Muted, the same as Disconnected, so
                // only success and failure get a distinct colour.
                val statusColor = when (state) {
                    VpnState.Connected -> Accent
                    VpnState.Error -> Danger
                    else -> Muted
                }
                Text(statusText, color = statusColor, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // The server name appears only while connected and non-blank; errorText below
                // appears only in the Error state, so a stale error is hidden once the state
                // changes.
                if (state == VpnState.Connected && activeServer.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(activeServer, color = Muted, fontSize = 13.sp)
                }
                if (state == VpnState.Error && errorText.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(errorText, color = Danger, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            }

            Spacer(Modifier.weight(1f))

            // With a blank token the bottom panel is omitted, and the second weight spacer simply
            // fills the space under the token card.
            if (token.isNotBlank()) {
                InfoPanel(
                    expiryEpoch = expiryEpoch,
                    splitRouting = splitRouting,
                    busy = busy,
                    onRefresh = onRefresh,
                    onSplitChange = onSplitChange,
                    onSupport = onSupport,
                )
            }
        }
    }
}

@Composable
private fun ConnectButton(state: VpnState, busy: Boolean, onClick: () -> Unit) {
    // Draws a 180 dp radial glow behind a 132 dp clickable circle. The glow colour follows the
    // state, and its alpha is 0.28 only when connected and 0.10 otherwise, so the halo visibly
    // brightens on connection.
    val active = state == VpnState.Connected
    val glow = when (state) {
        VpnState.Connected -> Accent
        VpnState.Error -> Danger
        else -> Muted
    }
    Box(
        modifier = Modifier
            .size(180.dp)
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    listOf(glow.copy(alpha = if (active) 0.28f else 0.10f), Color.Transparent)
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Clicks are blocked while busy or Connecting, so onToggle cannot fire twice during one
        // connection attempt; Error and Disconnected both allow a click.
        Surface(
            onClick = onClick,
            modifier = Modifier.size(132.dp),
            enabled = !busy && state != VpnState.Connecting,
            shape = CircleShape,
            color = if (active) Accent else Color(0xFF23204D),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The spinner condition matches the disabled condition above, so the button never
                // shows the bolt icon while it cannot be pressed.
                if (state == VpnState.Connecting || busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = Accent,
                        strokeWidth = 3.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.Bolt,
                        contentDescription = null,
                        modifier = Modifier.size(52.dp),
                        tint = if (active) Color(0xFF04121A) else Accent,
                    )
                }
            }
        }
    }
}

@Composable
private fun TokenCard(onSaveToken: (String) -> Unit, busy: Boolean, error: String) {
    // The typed link lives only in this composable's remembered state and reaches the caller only
    // when the button is pressed. It is passed exactly as typed, including any surrounding
    // whitespace, and is lost if TokenCard leaves the composition.
    var link by remember { mutableStateOf("") }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF1E1B45),
    ) {
        Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) {
            Text("Подписка", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Вставьте ссылку подписки из бота @example_helper — целиком, как скопировали",
                color = Muted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(14.dp))
            // The field is multi-line with at most three visible lines, so a long pasted link
            // wraps instead of scrolling off to one side.
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Ссылка подписки", color = Muted, fontSize = 13.sp) },
                singleLine = false,
                maxLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = Accent,
                    unfocusedBorderColor = Muted,
                ),
            )
            if (error.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = Danger, fontSize = 12.sp)
            }
            Spacer(Modifier.height(14.dp))
            // Saving requires a non-blank link and no operation in progress; while busy, the label
            // is replaced by a small spinner in the same dark colour as onPrimary.
            Button(
                onClick = { onSaveToken(link) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && link.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
            ) {
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color(0xFF04121A), strokeWidth = 2.dp)
                } else {
                    Text("Сохранить и продолжить", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun InfoPanel(
    expiryEpoch: Long,
    splitRouting: Boolean,
    busy: Boolean,
    onRefresh: () -> Unit,
    onSplitChange: (Boolean) -> Unit,
    onSupport: () -> Unit,
) {
    // Collects subscription and settings controls. Unlike the connect button, the split-routing
    // switch and the support button are not gated by busy; only the refresh button is.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF1E1B45),
    ) {
        Column(modifier = Modifier.padding(18.dp), horizontalAlignment = Alignment.Start) {
            // A non-positive expiry is treated as unknown, and the whole expiry row with its
            // divider is skipped rather than showing a 1970 date.
            if (expiryEpoch > 0) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Действует до", color = Muted, fontSize = 13.sp)
                    Text(formatExpiry(expiryEpoch), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.height(14.dp))
                HorizontalDivider(color = Color(0xFF2E2A5E))
                Spacer(Modifier.height(10.dp))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("Российские сайты напрямую", color = Color.White, fontSize = 14.sp)
                    Text("Банки, Госуслуги, маркетплейсы без VPN", color = Muted, fontSize = 11.sp)
                }
                // The switch does not store its own value: it shows the splitRouting parameter and
                // reports taps through onSplitChange, so it only moves if the caller passes back
                // the new value.
                Switch(
                    checked = splitRouting,
                    onCheckedChange = onSplitChange,
                    colors = SwitchDefaults.colors(checkedThumbColor = Accent),
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1f inside a row spaced by 10 dp, so they split the
                // width evenly whatever their label lengths.
                OutlinedButton(
                    onClick = onRefresh,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Обновить серверы", fontSize = 13.sp)
                }
                OutlinedButton(
                    onClick = onSupport,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text("Поддержка", fontSize = 13.sp)
                }
            }
        }
    }
}

// Годы после 2100 считаются бессрочной подпиской.
private fun formatExpiry(epochSeconds: Long): String {
    // The input is in seconds, and Date expects milliseconds, hence the multiplication by 1000.
    // For example, 1_700_000_000 becomes 1_700_000_000_000 ms.
    val date = Date(epochSeconds * 1000)
    // The year is read through a Calendar in the device's default time zone, which is the same
    // zone SimpleDateFormat uses below, so the threshold check and the printed date agree.
    val cal = Calendar.getInstance().apply { time = date }
    val yr = cal.get(Calendar.YEAR)
    // Any expiry whose year is 2101 or later returns the fixed "indefinite" label instead of a
    // date. A year of exactly 2100 is still formatted normally.
    if (yr > 2100) return "бессрочно"
    // The day.month.four-digit-year pattern uses only digits, so the Russian locale affects
    // nothing visible here beyond keeping the formatting consistent.
    return SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(date)
}
