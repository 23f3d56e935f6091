package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Класс ViewHolder для заполнения адаптера для ListView
 *
 */
class ViewHolder {
	/**
	 * Only ViewHolder carries an id; ViewHolder2 and ViewHolder3 hold views only.
	 */
	long id;
	TextView txt1; // Название аудиофайла
	TextView txt2; // Время воспроизведени или размер альбома
	ImageView img1; // Обложка
}
