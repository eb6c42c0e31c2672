/*
 * Declares an empty activity with no behavior beyond AppCompatActivity's own.
 */
package net.ralnevo.iptv2.ui.activity.favorites

import androidx.appcompat.app.AppCompatActivity

class FavoriteManagementActivity : AppCompatActivity()
