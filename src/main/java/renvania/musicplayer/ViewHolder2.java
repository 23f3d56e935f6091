package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Класс ViewHolder для заполнения адаптера для списка плейлистов
 *
 */
class ViewHolder2
{
	/**
	 * Fields are package-private, so only classes in this package fill them.
	 */
	LinearLayout frame; // Лаяут(для окрашивания фона)
	TextView txt1; // Название плейлиста (по умолчанию)
	TextView txt2; // Количество аудиофайлов
	TextView txt3; // Общее время воспроизведения
	ImageView img1; // Логотип

}
