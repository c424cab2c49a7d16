package fr.quatania.sos.navigation
