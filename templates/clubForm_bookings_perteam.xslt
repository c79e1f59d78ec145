<?xml version="1.0" encoding="UTF-8"?>
<?name Bokningar per lag?>
<?description Varje lags bokningar av boende?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Bokningar per lag</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs/Teams/Team[Lodgings/Lodging]">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(../../@name, ', ', @name)"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Lodgings/Lodging"/>
				<xsl:with-param name="cols" select="'name type daySpan count persons bookedDate changedDate'"/>
				<xsl:with-param name="widths" select="'4 2 2 1 1 2 2'"/>
				<xsl:with-param name="heads">Boende|Typ|Period|Antal|Personer|Bokad|Ändrad</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
