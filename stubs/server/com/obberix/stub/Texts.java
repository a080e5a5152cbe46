/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): its languages and texts. */
package com.obberix.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's languages and texts. APP holds the `l` texts that mobile/init sends: every key the
 * app reads from LanguagePages, in each language. SERVER holds the texts the stand-in itself puts in
 * its replies (errors, messages, mails, option labels). Placeholders are written [name].
 */
public class Texts {

	/** A language of the site: its id (sent as a string), code and name. */
	public static class Language {
		public final int id;
		public final String code;
		public final String name;

		Language(int id, String code, String name) {
			this.id = id;
			this.code = code;
			this.name = name;
		}
	}

	/** The site's languages; the first one is the default. */
	public static final List<Language> LANGUAGES = new ArrayList<>();

	static {
		LANGUAGES.add(new Language(1, "en", "English"));
		LANGUAGES.add(new Language(2, "ru", "Русский"));
	}

	/** key, English, Russian */
	private static final String[][] APP = {
		{"access_denied", "Access denied. Please choose a membership.", "Доступ закрыт. Выберите членство."},
		{"action_back", "Back", "Назад"},
		{"action_blacklist_add", "Add to blacklist", "В чёрный список"},
		{"action_blacklist_remove", "Remove from blacklist", "Убрать из чёрного списка"},
		{"action_cancel", "Cancel", "Отмена"},
		{"action_favourite_add", "Add to favourites", "В избранное"},
		{"action_favourite_delete", "Remove from favourites", "Убрать из избранного"},
		{"action_friend_accept", "Accept friend request", "Принять заявку в друзья"},
		{"action_friend_decline", "Decline friend request", "Отклонить заявку в друзья"},
		{"action_friend_delete", "Remove from friends", "Удалить из друзей"},
		{"action_friend_request", "Add to friends", "Добавить в друзья"},
		{"action_im_chat", "Chat", "Чат"},
		{"action_reload", "Reload", "Обновить"},
		{"action_request_delete", "Cancel friend request", "Отменить заявку в друзья"},
		{"action_select_file", "Select a file", "Выберите файл"},
		{"action_send_email", "Write to us", "Написать нам"},
		{"action_send_file", "Send file", "Отправить файл"},
		{"action_send_gift", "Send gift", "Подарить подарок"},
		{"action_send_kiss", "Send kiss", "Отправить поцелуй"},
		{"action_spam_mark", "Mark as spam", "Пожаловаться"},
		{"action_video_chat", "Video chat", "Видеочат"},
		{"activate_immediately", "Activate immediately", "Активировать сразу"},
		{"blacklist", "Blacklist", "Чёрный список"},
		{"btn_activate", "Activate", "Активировать"},
		{"btn_approve", "Approve", "Принять"},
		{"btn_change_email", "Change email", "Изменить e-mail"},
		{"btn_change_lang", "Language", "Язык"},
		{"btn_change_password", "Change password", "Изменить пароль"},
		{"btn_decline", "Decline", "Отклонить"},
		{"btn_edit", "Edit", "Изменить"},
		{"btn_go_to_main", "Go to the main page", "На главную"},
		{"btn_go_to_search", "Go to search", "Перейти к поиску"},
		{"btn_gps_settings", "Location settings", "Настройки местоположения"},
		{"btn_login", "Sign in", "Войти"},
		{"btn_logout", "Log out", "Выйти"},
		{"btn_media_pause", "Pause", "Пауза"},
		{"btn_media_play", "Play", "Играть"},
		{"btn_ok", "OK", "ОК"},
		{"btn_register", "Sign up", "Зарегистрироваться"},
		{"btn_restore", "Restore password", "Восстановить пароль"},
		{"btn_save", "Save", "Сохранить"},
		{"btn_search", "Search", "Искать"},
		{"btn_send", "Send", "Отправить"},
		{"btn_write_off", "Write off", "Списать"},
		{"error_api", "Server error. Please try again later.", "Ошибка сервера. Попробуйте позже."},
		{"error_coordinates", "Your location is not known yet", "Ваше местоположение пока неизвестно"},
		{"error_country_empty", "Please select your country", "Выберите страну"},
		{"error_field_required", "This field is required", "Это поле обязательно"},
		{"error_invalid_email", "This email address is invalid", "Неверный адрес e-mail"},
		{"error_logo_empty", "Please upload a profile photo", "Загрузите фото профиля"},
		{"error_nickname_empty", "Please enter a nickname", "Введите имя"},
		{"error_not_allowed_format", "This file format is not allowed", "Этот формат файла не разрешён"},
		{"error_range", "The radius must be a number from 1 to 500", "Радиус должен быть числом от 1 до 500"},
		{"error_region_empty", "Please select your region", "Выберите регион"},
		{"error_username", "The nickname must be at least 5 characters long", "Имя должно быть не короче 5 символов"},
		{"error_usertype_empty", "Please choose who you are", "Укажите, кто вы"},
		{"favourites", "Favourites", "Избранное"},
		{"field_age_range", "Age", "Возраст"},
		{"field_bd", "Birth date", "Дата рождения"},
		{"field_cost", "Cost", "Стоимость"},
		{"field_email", "Email", "E-mail"},
		{"field_fname", "First name", "Имя"},
		{"field_im", "I am", "Я"},
		{"field_location", "Location", "Местоположение"},
		{"field_location_register", "Where do you live?", "Где вы живёте?"},
		{"field_logo", "Profile photo", "Фото профиля"},
		{"field_looking_for", "Looking for", "Ищу"},
		{"field_my_location", "My location", "Моё местоположение"},
		{"field_nickname", "Nickname", "Имя на сайте"},
		{"field_partner_age", "Partner's age", "Возраст партнёра"},
		{"field_password", "Password", "Пароль"},
		{"field_please_select", "Please select", "Выберите"},
		{"field_repassword", "Repeat password", "Повторите пароль"},
		{"field_sname", "Last name", "Фамилия"},
		{"field_spam_reason", "Reason", "Причина"},
		{"files", "Files", "Файлы"},
		{"find_people", "Find people", "Найти людей"},
		{"forgot_password", "Forgot password?", "Забыли пароль?"},
		{"friend_request_accepted", "Friend request accepted", "Заявка в друзья принята"},
		{"friend_request_canceled", "Friend request cancelled", "Заявка в друзья отменена"},
		{"friend_request_declined", "Friend request declined", "Заявка в друзья отклонена"},
		{"friend_request_deleted", "Removed from your friends", "Удалён из друзей"},
		{"friends", "Friends", "Друзья"},
		{"friends_btn_accept", "Accept", "Принять"},
		{"friends_btn_decline", "Decline", "Отклонить"},
		{"gallery_btn_delete", "Delete photo", "Удалить фото"},
		{"gallery_btn_upload", "Upload", "Загрузить"},
		{"get_gifts_activity", "Send a gift", "Подарить подарок"},
		{"header_file", "Photo", "Фото"},
		{"im", "Messages", "Сообщения"},
		{"im_new_message", "New message from [sender]", "Новое сообщение от [sender]"},
		{"image_saved", "Image saved", "Изображение сохранено"},
		{"kisses", "Kisses", "Поцелуи"},
		{"login", "Sign in", "Вход"},
		{"login_facebook", "Sign in with Facebook", "Войти через Facebook"},
		{"login_google", "Sign in with Google", "Войти через Google"},
		{"menu_like_me", "Like me", "Нравлюсь"},
		{"message", "Message", "Сообщение"},
		{"my_guests", "My guests", "Мои гости"},
		{"n_of_m", "[n] of [m]", "[n] из [m]"},
		{"new_chats", "You have new video chats", "У вас новые видеочаты"},
		{"new_files", "You have new files", "У вас новые файлы"},
		{"new_friends", "You have new friend requests", "У вас новые заявки в друзья"},
		{"new_gifts", "You have new gifts", "У вас новые подарки"},
		{"new_guests", "You have new guests", "У вас новые гости"},
		{"new_kisses", "You have new kisses", "У вас новые поцелуи"},
		{"new_messages", "You have new messages", "У вас новые сообщения"},
		{"new_tickets", "You have new replies to your tickets", "На ваши обращения есть ответы"},
		{"no_blacklist_users", "Your blacklist is empty", "Ваш чёрный список пуст"},
		{"no_contacts", "You have no contacts yet", "У вас пока нет контактов"},
		{"no_favourites", "You have no favourites yet", "В избранном пока никого нет"},
		{"no_files", "There are no files yet", "Файлов пока нет"},
		{"no_friends", "You have no friends yet", "У вас пока нет друзей"},
		{"no_gifts", "You have no gifts yet", "У вас пока нет подарков"},
		{"no_guests", "Nobody has viewed your profile yet", "Ваш профиль пока никто не смотрел"},
		{"no_kisses", "You have no kisses yet", "У вас пока нет поцелуев"},
		{"no_like_me_users", "There is nobody new to show right now", "Сейчас больше некого показать"},
		{"no_matches", "You have no matches yet", "У вас пока нет совпадений"},
		{"no_messages", "There are no messages yet", "Сообщений пока нет"},
		{"no_users", "Nobody was found. Try other search filters.", "Никого не нашлось. Попробуйте другие фильтры."},
		{"online_now", "Online now", "Сейчас на сайте"},
		{"page_account", "Account", "Счёт"},
		{"page_favourites", "Favourites", "Избранное"},
		{"page_friends", "Friends", "Друзья"},
		{"page_im", "Messages", "Сообщения"},
		{"page_like_me", "Like me", "Нравлюсь"},
		{"page_matches", "Matches", "Совпадения"},
		{"page_memberships", "Memberships", "Членство"},
		{"page_my_profile", "My profile", "Мой профиль"},
		{"page_not_found", "Page not found", "Страница не найдена"},
		{"page_payment", "Payment", "Оплата"},
		{"page_search", "Search", "Поиск"},
		{"page_services", "Services", "Услуги"},
		{"page_settings", "Settings", "Настройки"},
		{"page_settings_change_email", "Change email", "Изменение e-mail"},
		{"page_settings_change_lang", "Change language", "Выбор языка"},
		{"page_settings_change_password", "Change password", "Изменение пароля"},
		{"photos", "Photos", "Фото"},
		{"profile", "View profile", "Профиль"},
		{"request_successfull", "Friend request sent", "Заявка в друзья отправлена"},
		{"search", "Search", "Поиск"},
		{"services", "Services", "Услуги"},
		{"services_add_money", "Add money", "Пополнить счёт"},
		{"services_your_account", "Your account", "Ваш счёт"},
		{"sett_product_list", "Products", "Товары"},
		{"settings", "Settings", "Настройки"},
		{"sign_up_now", "Sign up", "Регистрация"},
		{"success_favourite_add", "User was added to favourites", "Пользователь добавлен в избранное"},
		{"success_favourite_delete", "User was removed from favourites", "Пользователь убран из избранного"},
		{"success_message_sent", "Your message has been sent", "Ваше сообщение отправлено"},
		{"text_accept_friend", "wants to be your friend", "хочет добавить вас в друзья"},
		{"text_activate", "Activate your profile to use this feature", "Активируйте профиль, чтобы пользоваться этой функцией"},
		{"text_active", "Active", "Активно"},
		{"text_admin", "Admin:", "Администратор:"},
		{"text_available_days", "Available days", "Дней доступно"},
		{"text_cancel_friendship_request", "Cancel your friend request?", "Отменить заявку в друзья?"},
		{"text_check_private", "Send privately", "Отправить лично"},
		{"text_comment", "Comment", "Комментарий"},
		{"text_confirm_delete", "Are you sure you want to delete this?", "Удалить?"},
		{"text_confirm_exit", "Do you really want to exit?", "Вы действительно хотите выйти?"},
		{"text_coordinates", "Coordinates", "Координаты"},
		{"text_downloading", "Downloading...", "Загрузка..."},
		{"text_edit_photo", "Edit photo", "Изменить фото"},
		{"text_enabled", "Enabled: ", "Включено: "},
		{"text_enter_message", "Please enter a message", "Введите сообщение"},
		{"text_false", "no", "нет"},
		{"text_feedback", "Feedback", "Обратная связь"},
		{"text_fill_fields", "Please fill in these fields", "Заполните эти поля"},
		{"text_funds_received", "Funds will be received in a few seconds!", "Средства поступят через несколько секунд!"},
		{"text_im_messages", "New messages", "Новые сообщения"},
		{"text_keep_surf", "Keep browsing", "Продолжить просмотр"},
		{"text_logo_on_moderation", "Your photo is awaiting moderation", "Ваше фото на модерации"},
		{"text_match", "It's a match! You and [name] like each other.", "Совпадение! Вы и [name] понравились друг другу."},
		{"text_network", "Network", "Сеть"},
		{"text_no_products", "There are no products to buy", "Нет товаров для покупки"},
		{"text_or", "or", "или"},
		{"text_page_not_found", "Sorry, the page you asked for does not exist or has been removed.", "Извините, такой страницы нет или она удалена."},
		{"text_payment_approve", "Do you really want to buy this group?", "Вы действительно хотите купить эту группу?"},
		{"text_price", "Price", "Цена"},
		{"text_push_notifications", "Push notifications", "Push-уведомления"},
		{"text_radius", "Radius, km", "Радиус, км"},
		{"text_remove_friend", "Remove this user from your friends?", "Удалить пользователя из друзей?"},
		{"text_saved", "Profile saved", "Профиль сохранён"},
		{"text_select", "Select a user", "Выберите пользователя"},
		{"text_start_conv", "Start a conversation", "Начните разговор"},
		{"text_status", "Status", "Статус"},
		{"text_today", "Today", "Сегодня"},
		{"text_true", "yes", "да"},
		{"text_uploading", "Uploading...", "Отправка..."},
		{"text_user_activated", "Your profile has been activated", "Ваш профиль активирован"},
		{"text_viewed_profile", "Profile views", "Просмотры профиля"},
		{"text_you", "You:", "Вы:"},
		{"tickets", "Contact us", "Обращения"},
		{"title_buy_group", "Buy membership", "Покупка членства"},
		{"title_edit_profile", "Edit profile", "Редактирование профиля"},
		{"title_incoming_uploads", "Incoming files", "Входящие файлы"},
		{"title_kisses_for_me", "Kisses for me", "Поцелуи мне"},
		{"title_kisses_from_me", "Kisses from me", "Мои поцелуи"},
		{"title_match", "Match", "Совпадение"},
		{"title_nearest_users", "People nearby", "Люди рядом"},
		{"title_outgoing_uploads", "Outgoing files", "Исходящие файлы"},
		{"title_send_kiss", "Send a kiss", "Отправить поцелуй"},
		{"uploads", "Files", "Файлы"},
		{"videochats", "Video chats", "Видеочаты"},
		{"view_more", "More", "Ещё"},
		{"virtual_gifts", "Virtual gifts", "Подарки"},
		{"y_o", "y.o.", "лет"},
	};

	/** key, English, Russian */
	private static final String[][] SERVER = {
		{"user_type_male", "Man", "Мужчина"},
		{"user_type_female", "Woman", "Женщина"},
		{"status_online", "Online", "В сети"},
		{"status_offline", "Offline", "Не в сети"},
		{"token_wrong", "Wrong email or password", "Неверный e-mail или пароль"},
		{"token_unconfirmed", "Please confirm your registration first", "Сначала подтвердите регистрацию"},
		{"token_unknown", "Unknown token", "Неизвестный токен"},
		{"login_required", "Please sign in", "Войдите на сайт"},
		{"method_unknown", "Unknown method", "Неизвестный метод"},
		{"lang_unknown", "Unknown language", "Неизвестный язык"},
		{"nickname_empty", "Please enter a nickname", "Введите имя"},
		{"nickname_taken", "This nickname is already taken", "Это имя уже занято"},
		{"email_invalid", "This email address is invalid", "Неверный адрес e-mail"},
		{"email_taken", "This email is already registered", "Этот e-mail уже зарегистрирован"},
		{"password_short", "The password must be at least [n] characters long", "Пароль должен быть не короче [n] символов"},
		{"password_mismatch", "The passwords do not match", "Пароли не совпадают"},
		{"birth_date_empty", "Please enter your birth date", "Укажите дату рождения"},
		{"birth_date_age", "You must be between [min] and [max] years old", "Ваш возраст должен быть от [min] до [max] лет"},
		{"user_type_empty", "Please choose who you are", "Укажите, кто вы"},
		{"looking_user_type_empty", "Please choose who you are looking for", "Укажите, кого вы ищете"},
		{"terms_not_accepted", "Please accept the terms of use", "Примите условия использования"},
		{"registration_done", "Your account has been created", "Ваша учётная запись создана"},
		{"registration_confirm", "We have sent a confirmation code to [email]", "Мы отправили код подтверждения на [email]"},
		{"confirm_wrong", "Wrong confirmation code", "Неверный код подтверждения"},
		{"confirm_done", "Your registration is confirmed", "Регистрация подтверждена"},
		{"restore_unknown", "There is no account with this email", "Нет учётной записи с таким e-mail"},
		{"restore_done", "A new password has been sent to [email]", "Новый пароль отправлен на [email]"},
		{"email_changed", "Your email has been changed", "Ваш e-mail изменён"},
		{"password_changed", "Your password has been changed", "Ваш пароль изменён"},
		{"settings_nothing", "Nothing to save", "Нечего сохранять"},
		{"logout_done", "You have logged out", "Вы вышли с сайта"},
		{"user_unknown", "There is no such member", "Такого пользователя нет"},
		{"section_personal", "Personal details", "Личные данные"},
		{"section_unknown", "Unknown profile section", "Неизвестный раздел профиля"},
		{"mail_confirm", "Your confirmation code: [code]", "Ваш код подтверждения: [code]"},
		{"mail_restore", "Your new password: [password]", "Ваш новый пароль: [password]"},
	};

	public static Language language(int id) {
		for (Language language : LANGUAGES) {
			if (language.id == id) {
				return language;
			}
		}
		return null;
	}

	/** The `l` texts of a language, keyed as the app reads them. */
	public static Map<String, String> app(String code) {
		Map<String, String> result = new LinkedHashMap<>();
		int column = column(code);
		for (String[] row : APP) {
			result.put(row[0], row[column]);
		}
		return result;
	}

	/** A server text in a language, with each [name] replaced: text("ru", "birth_date_age", "min", "18", "max", "80"). */
	public static String text(String code, String key, String... replacements) {
		int column = column(code);
		for (String[] row : SERVER) {
			if (row[0].equals(key)) {
				String text = row[column];
				for (int i = 0; i + 1 < replacements.length; i += 2) {
					text = text.replace("[" + replacements[i] + "]", replacements[i + 1]);
				}
				return text;
			}
		}
		return key;
	}

	private static int column(String code) {
		return "ru".equals(code) ? 2 : 1;
	}
}
