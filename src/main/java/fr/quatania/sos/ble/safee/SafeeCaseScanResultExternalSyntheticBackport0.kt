package fr.quatania.sos.ble.safee
