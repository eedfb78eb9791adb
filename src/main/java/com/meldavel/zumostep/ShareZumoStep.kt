/*
 * Renders a card that lets the user share the app, with a heading, a QR code, a short description
 * and a share button. The QR bitmap comes from ZumoStepSharing.createQrCode, sized in pixels to
 * match the 160dp slot at the current screen density. It is remembered against that pixel size, so
 * it is rebuilt only when the density changes. The button builds an intent with
 * ZumoStepSharing.createShareIntent and opens it in a system chooser titled with the heading
 * string.
 */
package com.meldavel.zumostep

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldavel.zumostep.ui.theme.ActivityGold

@Composable
fun ShareZumoStepSection(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Resolved here during composition because stringResource is composable and cannot be called
    // from the onClick lambda.
    val shareTitle = stringResource(R.string.share_zumo_heading)
    val qrCodeSizeDp = 160.dp
    // Rounds the dp size to whole pixels so the QR bitmap matches the displayed size, for example
    // 160dp at density 2.625 gives 420px.
    val densityPx = with(LocalDensity.current) { qrCodeSizeDp.roundToPx() }
    // Keyed on the pixel size only, so recompositions reuse the bitmap instead of encoding the QR
    // code again.
    val qrCodeBitmap = remember(densityPx) {
        ZumoStepSharing.createQrCode(densityPx).asImageBitmap()
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .border(1.dp, Color(0xFF1E324D), RoundedCornerShape(16.dp))
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.share_zumo_heading),
            modifier = Modifier.align(Alignment.Start),
            style = MaterialTheme.typography.titleSmall,
            color = ActivityGold,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(16.dp))

        // With no filtering, any scaling keeps the QR modules as hard-edged squares instead of
        // blurring them, which keeps the code scannable.
        Image(
            bitmap = qrCodeBitmap,
            contentDescription = stringResource(R.string.share_zumo_qr_description),
            filterQuality = FilterQuality.None,
            modifier = Modifier.size(qrCodeSizeDp),
        )

        Spacer(Modifier.height(14.dp))

        Text(
            text = stringResource(R.string.share_zumo_description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(16.dp))

        // Wrapping the intent in a chooser makes the system show its app picker every time rather
        // than opening a remembered default.
        Button(
            onClick = {
                val intent = ZumoStepSharing.createShareIntent(context)
                context.startActivity(Intent.createChooser(intent, shareTitle))
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ) {
            Text(
                text = stringResource(R.string.share_zumo_button),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
