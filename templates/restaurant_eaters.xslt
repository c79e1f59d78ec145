<?xml version="1.0" encoding="UTF-8"?>
<?name Matsal, antal ätande?>
<?description Antal personer vid varje måltid och tid?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Restaurant">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Meals/Meal/Stays/Stay"/>
				<xsl:with-param name="cols" select="'../../name days dinnerTime dinnerEndTime teamCount teamPersons'"/>
				<xsl:with-param name="widths" select="'3 4 1 1 1 1'"/>
				<xsl:with-param name="heads">Måltid|Dagar|Från|Till|Lag|Personer</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="Stay" mode="cell">
		<xsl:param name="col"/>
		<xsl:choose>
			<xsl:when test="$col = 'days'">
				<xsl:variable name="days" select="ancestor::Restaurant/Meta/Days/Day"/>
				<xsl:value-of select="concat($days[@index = current()/@fromDayindex]/@name, ' - ', $days[@index = current()/@toDayIndex]/@name)"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="value">
					<xsl:with-param name="col" select="$col"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
