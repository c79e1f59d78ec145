<?xml version="1.0" encoding="UTF-8"?>
<?name Ankomst?>
<?description Varje klubbs ankomst och avresa?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Ankomst och avresa</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'Arrival/formattedTime Arrival/method Arrival/text Departure/formattedTime Departure/method Departure/text'"/>
				<xsl:with-param name="heads">Ankomst|Färdsätt|Information|Avresa|Färdsätt|Information</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
