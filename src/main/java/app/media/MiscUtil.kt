/*
 * Turns a string key into a drawable resource id through one exact-match when expression. Keys are
 * compared with String equality, so case and spelling must match exactly, and each listed key
 * returns the drawable whose name is the same as the key. Any key that is not listed gets the
 * is_air_conditioner drawable, the same id that the "is_air_conditioner" key returns. Because of
 * this, a caller cannot tell an unknown key from that one by the result.
 */
package app.media

import androidx.annotation.DrawableRes
import com.fenritia.cloudsleep.R

/**
 * A stateless object that holds only this lookup, so it needs no setup before getIconResId is
 * called.
 */
object MiscUtil {
@DrawableRes
fun getIconResId(key: String): Int = when (key) {
  "is_cicadas" -> R.drawable.is_cicadas
  "is_rain_roof" -> R.drawable.is_rain_roof
  "is_rain_tent" -> R.drawable.is_rain_tent
  "is_rain_umbrella" -> R.drawable.is_rain_umbrella
  "is_cooking" -> R.drawable.is_cooking
  "is_air_conditioner" -> R.drawable.is_air_conditioner
  "is_soft_piano" -> R.drawable.is_soft_piano
  "is_cricket" -> R.drawable.is_cricket
  "is_washing_machine" -> R.drawable.is_washing_machine
  "is_fireplace" -> R.drawable.is_fireplace
  "is_train_station" -> R.drawable.is_train_station
  "is_wind_blow" -> R.drawable.is_wind_blow
  "is_waterfall" -> R.drawable.is_waterfall
  "is_chair_creaking_back_and_forth" -> R.drawable.is_chair_creaking_back_and_forth
  "is_snow_walk" -> R.drawable.is_snow_walk
  "is_vehicle_windshield_wipers" -> R.drawable.is_vehicle_windshield_wipers
  "is_wind_leaves" -> R.drawable.is_wind_leaves
  "is_heartbeat" -> R.drawable.is_heartbeat
  "is_wind_strong" -> R.drawable.is_wind_strong
  "is_underwater_2" -> R.drawable.is_underwater_2
  "is_hair_dryer" -> R.drawable.is_hair_dryer
  "is_music_box" -> R.drawable.is_music_box
  "is_room_fan" -> R.drawable.is_room_fan
  "is_vacuum_cleaner" -> R.drawable.is_vacuum_cleaner
  "is_water_drops" -> R.drawable.is_water_drops
  "is_cuckoo" -> R.drawable.is_cuckoo
  "is_forest" -> R.drawable.is_forest
  "is_melody_serenity" -> R.drawable.is_melody_serenity
  "is_wind_polar" -> R.drawable.is_wind_polar
  "is_electricity" -> R.drawable.is_electricity
  "is_construction_site" -> R.drawable.is_construction_site
  "is_whales" -> R.drawable.is_whales
  "is_nature_firewood" -> R.drawable.is_nature_firewood
  "is_keyboard" -> R.drawable.is_keyboard
  "is_vintage_clock" -> R.drawable.is_vintage_clock
  "ic_baby_xu" -> R.drawable.ic_baby_xu
  "is_rain_windshield" -> R.drawable.is_rain_windshield
  "is_thunder_2" -> R.drawable.is_thunder_2
  "is_birds" -> R.drawable.is_birds
  "is_creek" -> R.drawable.is_creek
  "is_crowd" -> R.drawable.is_crowd
  "is_frogs" -> R.drawable.is_frogs
  "is_book_reading" -> R.drawable.is_book_reading
  "is_noise" -> R.drawable.is_noise
  "is_vinyl" -> R.drawable.is_vinyl
  "is_seagulls" -> R.drawable.is_seagulls
  "is_thunder" -> R.drawable.is_thunder
  "is_checken_coop" -> R.drawable.is_checken_coop
  "is_waves_sea" -> R.drawable.is_waves_sea
  "is_clothes_dryer" -> R.drawable.is_clothes_dryer
  "is_melody_infinifty" -> R.drawable.is_melody_infinifty
  "is_traffic" -> R.drawable.is_traffic
  "is_underwater" -> R.drawable.is_underwater
  "is_cooking_frying" -> R.drawable.is_cooking_frying
  "is_kids_playground" -> R.drawable.is_kids_playground
  "is_car_interior" -> R.drawable.is_car_interior
  "is_waves_light" -> R.drawable.is_waves_light
  "is_wind_howling" -> R.drawable.is_wind_howling
  "is_conveyor_belt" -> R.drawable.is_conveyor_belt
  "is_rain_metallic_sheets" -> R.drawable.is_rain_metallic_sheets
  "is_airplane_interior" -> R.drawable.is_airplane_interior
  "is_horse_eat" -> R.drawable.is_horse_eat
  "is_birds_2" -> R.drawable.is_birds_2
  "is_birds_3" -> R.drawable.is_birds_3
  "is_rain_leaves" -> R.drawable.is_rain_leaves
  "is_truck_engine" -> R.drawable.is_truck_engine
  "ic_wooden_fish" -> R.drawable.ic_wooden_fish
  "is_radio_static" -> R.drawable.is_radio_static
  "is_faucet_running_water" -> R.drawable.is_faucet_running_water
  "is_melody_galaxy" -> R.drawable.is_melody_galaxy
  "ic_baby_amniotic_fluid" -> R.drawable.ic_baby_amniotic_fluid
  "is_rain_window" -> R.drawable.is_rain_window
  "is_train_interior" -> R.drawable.is_train_interior
  "is_bite_apple" -> R.drawable.is_bite_apple
  "is_cat_purring" -> R.drawable.is_cat_purring
  "is_melody_universe" -> R.drawable.is_melody_universe
  "is_dogs" -> R.drawable.is_dogs
  "is_owls" -> R.drawable.is_owls
  "is_rain" -> R.drawable.is_rain
  "is_wind" -> R.drawable.is_wind
  "is_rain_heavy" -> R.drawable.is_rain_heavy
  "is_melody_calm" -> R.drawable.is_melody_calm
  "is_melody_home" -> R.drawable.is_melody_home
  else -> R.drawable.is_air_conditioner
}
}
