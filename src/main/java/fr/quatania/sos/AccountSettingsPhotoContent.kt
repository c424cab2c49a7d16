/*
 * Draws the profile-photo row of the account settings screen: an 84 dp rounded thumbnail beside a
 * title, a caption and camera, gallery and delete buttons. It holds no state of its own, so the
 * caller owns the bitmap and the three callbacks and must recompose with a new bitmap after a
 * capture, a pick or a deletion. One null check on the bitmap decides both whether the thumbnail
 * shows the photo or a placeholder icon and whether the delete button appears. Being a ColumnScope
 * extension, it can only be called inside a Column.
 */
package fr.quatania.sos

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.AccountSettingsPhotoContent(
    profileBitmap: Bitmap?,
    onPhotoCamera: () -> Unit,
    onPhotoGallery: () -> Unit,
    onPhotoDelete: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clip comes before background so the fill and the cropped photo both get the 20 dp
        // corners; in the other order the fill would paint square corners.
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(appearanceColor(Color(0xFF222B36), LightSubtle)),
            contentAlignment = Alignment.Center,
        ) {
            if (profileBitmap != null) {
                // Crop fills the square and keeps the aspect ratio, so a 1200x800 bitmap is scaled
                // to 126x84 dp and 21 dp is cut from each side.
                Image(
                    bitmap = profileBitmap.asImageBitmap(),
                    contentDescription = "Photo de profil",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The placeholder is decorative, so a null description keeps screen readers from
                // announcing it.
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(38.dp),
                    tint = TextSoft,
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // The weight gives the text column all the width left after the 84 dp box and the 14 dp
        // spacer, so a long caption wraps instead of pushing the buttons off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text("Photo utilisateur", color = AppInk, fontWeight = FontWeight.Bold)
            Text(
                "Synchronisee avec le centre de telesurveillance.",
                color = TextSoft,
                fontSize = 12.sp,
            )
            Row(verticalAlignment = Alignment.Top) {
                // Each button only forwards its click, and capture, picking and deletion are left
                // to the caller.
                IconButton(onClick = onPhotoCamera) {
                    Icon(Icons.Default.PhotoCamera, contentDescription = "Prendre une photo")
                }
                IconButton(onClick = onPhotoGallery) {
                    Icon(Icons.Default.PhotoLibrary, contentDescription = "Choisir une photo")
                }
                // Deleting is only offered once a photo exists
                if (profileBitmap != null) {
                    IconButton(onClick = onPhotoDelete) {
                        Icon(Icons.Default.DeleteForever, contentDescription = "Supprimer la photo")
                    }
                }
            }
        }
    }
}
