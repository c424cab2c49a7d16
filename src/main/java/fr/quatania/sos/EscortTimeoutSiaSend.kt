/*
 * Forwards an escort timeout to MobileSiaSender, passing null coordinates when no location fix is
 * available.
 */
package fr.quatania.sos

import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.sia.MobileSiaSender

suspend fun escortTimeoutSiaSend(
  config: MobileSiaConfig,
  fix: CriticalLocationFix?,
  sequence: Int
): MobileSiaSendResult = MobileSiaSender.sendEscortTimeout(
  config = config,
  sequence = sequence,
  latitude = fix?.latitude,
  longitude = fix?.longitude
)
