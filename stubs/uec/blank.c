/*
 * ЗАГЛУШКА (stand-in) библиотек комплекта УЭК, которые загружает UecWrapper
 * (HAL_Common.dll ... OpLib.dll): пустая разделяемая библиотека. Вся работа
 * заглушки - в swUecWrapper.c.
 */
